/*
 * Shows a Facebook Audience Network banner through the AdProvider lifecycle. createInternal picks
 * a banner size by device type, adds a new AdView to the ad target and starts a load. The
 * AdListener callbacks then report success or failure to the base class. The shouldSendEvent flag
 * is set before each loadAd and cleared once a failure is reported or the view is closed, so a
 * late or repeated callback cannot report a second failure. The show, hide, pause and resume
 * methods only change visibility, and they report failure when no view exists.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.talrira.fsadsdk.advertising.DeviceCapabilities;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class AdProviderFacebook extends AdProvider implements AdListener {
	private AdView mAdView = null;
	private AdSize mAdSize;
	private int mAdWidth, mAdHeight;
	private String mApplicationKey;
	boolean mPortraitOnly = false;

	private String mProviderName = "facebook";
	/**
	 * True from a loadAd request until its result is handled; while false, error callbacks are
	 * only logged.
	 */
	private boolean shouldSendEvent = false;

	public AdProviderFacebook(String applicationKey) {
		mApplicationKey = applicationKey;
	}

	public AdProviderFacebook(String applicationKey, boolean portraitOnly) {
		mApplicationKey = applicationKey;
		mPortraitOnly = portraitOnly;
	}

	@Override
	protected void closeInternal() {
		if (mAdView != null) {
			getAdTarget().removeView(mAdView);
			mAdView.destroy();
			mAdView = null;
			shouldSendEvent = false;
		}
	}

	@Override
	public void createInternal(boolean testMode) {
		try {
			// The old banner is removed and destroyed first so the target never holds two of them.
			if (mAdView != null)
				closeInternal();
			// Tablets get a 728x90 dp banner and every other device gets 320x50 dp.
			if (DeviceCapabilities.getDeviceType(getActivity()) == "tablet") {
				mAdSize = AdSize.BANNER_HEIGHT_90;
				mAdWidth = 728;
				mAdHeight = 90;
			}
			else {
				mAdSize = AdSize.BANNER_HEIGHT_50;
				mAdWidth = 320;
				mAdHeight = 50;
			}	

			AdUtils.log(getName() + " - onProviderCreate");
			mAdView = new AdView(getActivity(), mApplicationKey, mAdSize); 		
			final float scale = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
			// Converts dp to pixels and rounds to the nearest pixel: at density 1.5, 320 dp gives
			// 480.5, which becomes 480 px, and 50 dp gives 75.5, which becomes 75 px.
			int wpx = (int) (mAdWidth * scale + 0.5f);
			int hpx = (int) (mAdHeight * scale + 0.5f);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wpx, hpx);

			params.addRule(getXAlignment());
			params.addRule(getYAlignment());
			mAdView.setLayoutParams(params);
			mAdView.setAdListener(this);
			// New loads then happen only through refreshInternal.
			mAdView.disableAutoRefresh();
			getAdTarget().addView(mAdView);
			mAdView.setContentDescription(getName());
			// Armed before loadAd so the callback for this load can report its result.
			shouldSendEvent = true;
			mAdView.loadAd();

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception during setup, including from the AdView constructor, is reported as a
			// failed ad.
			onAdViewFailed();
		}
	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void hideInternal() {
		if (mAdView != null)
			mAdView.setVisibility(View.GONE);
		else
			onAdViewFailed();
	}
	
	@Override
	public void setName(String name) {
		mProviderName = name;
	}
	
	@Override
	public void showInternal() {
		if (mAdView != null)
			mAdView.setVisibility(View.VISIBLE);
		else
			onAdViewFailed();
	}
	
	@Override
	public void onAdClicked(Ad ad) {
		recordClick();
	}

	@Override
	public void onAdLoaded(Ad ad) {
		// Success is reported only while the view still exists; closeInternal also clears the
		// flag, so a load finishing after close reports nothing.
		if (mAdView != null) {
			onAdViewSuccess();
		} else if(shouldSendEvent)
			onAdViewFailed();
		shouldSendEvent = false;
	}
	

	@Override
	public void onError(Ad ad, AdError error) {
		if (mAdView != null)
			mAdView.setVisibility(View.GONE);
		// A second error for the same load, or an error after close, is only logged.
		if (!shouldSendEvent)	{
			AdUtils.log("TRIED TO SEND ON ERROR");
		} else {
			shouldSendEvent = false;
			onAdViewFailed();
		}
	}
	
	@Override
	protected void pauseInternal() {
		if (mAdView != null)
			mAdView.setVisibility(View.GONE);
		else
			onAdViewFailed();
	}
	
	@Override
	protected void refreshInternal() {
		if (mAdView != null) {
			// Re-armed so an error from this reload reaches onAdViewFailed.
			shouldSendEvent=true;
			mAdView.loadAd();
		}
		else
			onAdViewFailed();
	}

	@Override
	protected void resumeInternal() {
		if (mAdView != null)
			mAdView.setVisibility(View.VISIBLE);
		else
			onAdViewFailed();
	}
}
