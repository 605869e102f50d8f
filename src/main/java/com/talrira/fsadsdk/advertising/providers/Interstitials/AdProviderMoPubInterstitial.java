/*
 * Drives a MoPubInterstitial for the shared interstitial flow: initialise picks the ad unit id and
 * builds the ad, loadInterstitial requests it, and show displays it. The SDK's
 * InterstitialAdListener callbacks are forwarded to the InterstitialManager and the optional
 * InterstitialListener. The manager must be set before initialise, which needs its activity. A
 * load or show that throws, including an OutOfMemoryError, sets the interstitial to null and is
 * only logged. Later load and show calls then just log the resulting NullPointerException until
 * initialise runs again.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;
import android.os.Handler;

import com.talrira.fsadsdk.advertising.DeviceCapabilities;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class AdProviderMoPubInterstitial extends InterstitialProvider implements MoPubInterstitial.InterstitialAdListener {

    private MoPubInterstitial interstitial = null;
	private String mopubId = null;
	private String tabletId = null;

    public AdProviderMoPubInterstitial(String mopubId, String tabletId) {
        this.mopubId = mopubId;
        this.tabletId = tabletId;
    }

    public AdProviderMoPubInterstitial(String mopubId, String tabletId, InterstitialListener listener) {
		this.mopubId = mopubId;
		this.tabletId = tabletId;
		this.listener = listener;
	}

	@Override
	public void setName(String name) {
		mProviderName = name;
	}

	private String mProviderName = "mopubInt";

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void initialise() {
		AdUtils.log(getName() + " - Initialising");

        // Comparing from the literal side keeps a null device type from throwing. The swap
        // overwrites mopubId, so any later initialise also uses the tablet id.
        if ("tablet".equals(DeviceCapabilities.getDeviceType(mInterstitialManager.getActivity()))) {
            AdUtils.log("Tablet detected.. Setting tablet id");
            mopubId = tabletId;
        }
        interstitial = new MoPubInterstitial(mInterstitialManager.getActivity(), mopubId);
        interstitial.setInterstitialAdListener(this);

	}

	@Override
	public void loadInterstitial() {

		try
		{
			AdUtils.log(getName() + " - Loading interstitial");
			interstitial.load();
		} 
		catch (Exception e)
		{
			interstitial = null;
			AdUtils.log(getName() + " - " + e.getMessage());
		}        
		catch (OutOfMemoryError e)
		{
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
		}
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
		if(listener != null){
			listener.onInterstitialInteract();
		}
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        // new Handler() binds to the calling thread's Looper. The dismiss and view-success reports
        // run 5000 ms, that is five seconds, after the ad closes, not at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdUtils.log("MoPub onInterstitialDismissed");
                if(listener != null){
                    listener.onInterstitialDismiss();
                }
                mInterstitialManager.onInterstitialViewSuccess();
            }

        }, 5000);
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode) {
		// Unlike a dismiss, a failure is reported straight away, with the listener told before the
		// manager.
		AdUtils.log("mopub Interstitial failed to load with error code: " + errorCode.name());
		if(listener != null){
			listener.onInterstitialFailed();
		}
		mInterstitialManager.onInterstitialViewFailed();
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
		AdUtils.log("mopub - Received interstitial ad");
		
		mInterstitialManager.onInterstitialLoaded();
		if(listener != null){
			listener.onInterstitialLoaded();
		}
		
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {		
		AdUtils.log("mopub - interstitial shown");
	}

	@Override
	public void show() {
		
		try
		{
			AdUtils.log(getName() + " - Showing interstitial");
			// The listener's show notice fires as soon as show() returns without throwing;
			// onInterstitialShown only logs.
			interstitial.show();
			if(listener != null){
	            listener.onInterstitialShow();
			}
		} 
		catch (Exception e)
		{
			interstitial = null;
			AdUtils.log(getName() + " " + e.getMessage());
		}
		catch (OutOfMemoryError e)
		{
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
		}
	}

}
