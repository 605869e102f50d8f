/*
 * Wraps an InMobi interstitial and serves as its listener. The numeric placement id is parsed from
 * the stored string when the ad is created; load creates the ad if needed, and show displays it
 * only when the SDK says it is ready. Each caught exception or out-of-memory error nulls the ad
 * and reports a failed view to the manager, while the callbacks forward load, display, dismiss and
 * interaction events to the optional listener and the manager.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

public class AdProviderInMobiInterstitial extends InterstitialProvider implements InMobiInterstitial.InterstitialAdListener
{

	private InMobiInterstitial interstitial = null;
	private String inMobiId = null;
	private String mProviderName = "in_mobiInt";

	public AdProviderInMobiInterstitial(String inMobiId)
	{
		this.inMobiId = inMobiId;
	}
	
	public AdProviderInMobiInterstitial(String inMobiId, InterstitialListener listener)
	{
		this.inMobiId = inMobiId;
		this.listener = listener;
		
	}
	
	@Override
	public String getName()
	{
		return  mProviderName;
	}

	@Override
	public void initialise() 
	{
		try
		{
			// Long.valueOf throws NumberFormatException for a non-numeric id such as "abc", which
			// the catch turns into a failed view.
			interstitial = new InMobiInterstitial(mInterstitialManager.getActivity(), Long.valueOf(inMobiId), this);
		}
		catch(Exception e)
		{
			interstitial = null;
			AdUtils.log(getName() + " - Failed to initialise: " + e.getMessage());
			mInterstitialManager.onInterstitialViewFailed();
		}
		catch(OutOfMemoryError e)
		{
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
			mInterstitialManager.onInterstitialViewFailed();
		}
	}

	@Override
	public void loadInterstitial() 
	{
		try
		{
			// Re-creates the ad after an earlier failure nulled it. If initialise fails again, it
			// has told the manager, and nothing is loaded.
			if(interstitial == null)
				initialise();
			AdUtils.log("InMobi interstitial loading...");
			if(interstitial != null)
				interstitial.load();
		}
		catch(Exception e)
		{
			interstitial = null;
			AdUtils.log(getName() + " - Failed to load: " + e.getMessage());
			mInterstitialManager.onInterstitialViewFailed();
		}
		catch(OutOfMemoryError e)
		{
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
			mInterstitialManager.onInterstitialViewFailed();
		}
	}

	@Override
	public void onPause() 
	{
	}

	@Override
	public void onResume(Activity activity) 
	{   
	}

	@Override
	public void setName(String name)
	{
		mProviderName = name;
	}

	@Override
	public void show() 
	{
		try
		{
			if(interstitial != null)
			{
				AdUtils.log(getName() + " - Showing interstitial");
				// When the ad exists but is not ready, show does nothing and reports nothing to
				// the manager or listener.
				if(interstitial.isReady())
					interstitial.show();
			}
		}
		catch(Exception e)
		{
			interstitial = null;
			AdUtils.log(getName() + " " + e.getMessage());
			mInterstitialManager.onInterstitialViewFailed();
		}
		catch(OutOfMemoryError e)
		{
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
			mInterstitialManager.onInterstitialViewFailed();
		}
	}

	@Override
	public void onAdDismissed(InMobiInterstitial ad) 
	{
		AdUtils.log("InMobi onDismissInterstitialScreen");
		if(listener != null)
			listener.onInterstitialDismiss();
		// Dismissal marks a successful view; display itself only informs the listener.
		mInterstitialManager.onInterstitialViewSuccess();
	}

	@Override
	public void onAdDisplayed(InMobiInterstitial ad) {
		if(listener != null)
			listener.onInterstitialShow();
	}

	@Override
	public void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params) {
		if(listener != null)
			listener.onInterstitialInteract();
	}

	/**
	 * A load failure reports to the manager but keeps the ad object, so the next load reuses it
	 * instead of rebuilding.
	 */
	@Override
	public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
		if(listener != null)
			listener.onInterstitialFailed();
		mInterstitialManager.onInterstitialViewFailed();
	}

	@Override
	public void onAdLoadSucceeded(InMobiInterstitial ad) {
		if(listener != null)
			listener.onInterstitialLoaded();
		// Here the listener hears of the load before the manager does.
		mInterstitialManager.onInterstitialLoaded();
	}

	/**
	 * Reward and leave-application events are ignored.
	 */
	@Override
	public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards) {
	}

	@Override
	public void onUserLeftApplication(InMobiInterstitial ad) {
	}
}
