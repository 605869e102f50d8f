/*
 * Wraps an Audience Network interstitial and acts as its own listener. initialise creates the ad
 * from the manager's activity and the stored key, loadInterstitial requests it, show displays it,
 * and the SDK callbacks forward to the inherited optional listener and to the manager. An
 * exception in load or show nulls the ad so the next load rebuilds it.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class AdProviderFacebookInterstitial extends InterstitialProvider implements InterstitialAdListener
{

	private InterstitialAd interstitial = null;
	private String mApplicationKey = null;
	private String mProviderName = "facebookInt";
	
	public AdProviderFacebookInterstitial(String applicationKey)
	{
		this.mApplicationKey=applicationKey;
	}
	
	public AdProviderFacebookInterstitial(String applicationKey, InterstitialListener listener)
	{
		this.mApplicationKey=applicationKey;
		this.listener = listener;
	}
	
	@Override
	public String getName()
	{
		return mProviderName;
	}

	@Override
	public void initialise() 
	{
		AdUtils.log(getName() + " - Initialising");
		interstitial = new InterstitialAd(mInterstitialManager.getActivity(), mApplicationKey);
		// Registers this object, so the callbacks below fire for this ad.
		interstitial.setAdListener(this);
	}

	@Override
	public void loadInterstitial() 
	{
		try
		{
			AdUtils.log(getName() + " - Loading interstitial");
			if(interstitial == null)
				initialise();
			interstitial.loadAd();
		}
		catch(Exception e)
		{
			// Once nulled, the next load creates the ad again.
			interstitial = null;
			AdUtils.log(getName() + " - " + e.getMessage());
			mInterstitialManager.onInterstitialViewFailed();
		}
		catch(OutOfMemoryError e)
		{
			// Out of memory nulls the ad without reporting a failure to the manager.
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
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
			AdUtils.log(getName() + " - Showing interstitial");
			interstitial.show();
			if(listener != null)
				listener.onInterstitialShow();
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
		}		
	}
		
	/**
	 * Display is not reported here; show already told the listener after a successful call.
	 */
	public void onInterstitialDisplayed(Ad ad) 
	{
	}

	public void onInterstitialDismissed(Ad ad) 
	{
		if(listener != null)
			listener.onInterstitialDismiss();
		// Dismissal is the point where the manager counts a successful view.
		mInterstitialManager.onInterstitialViewSuccess();
	}

	/**
	 * Each error callback counts as a failed view for the manager, after the listener hears of it.
	 */
	public void onError(Ad ad, AdError error)
	{
    	AdUtils.log("Facebook Interstitial failed to load with error code: " + error);
		if(listener != null)
			listener.onInterstitialFailed();
		mInterstitialManager.onInterstitialViewFailed();
	}

	public void onAdLoaded(Ad ad) 
	{
		AdUtils.log("facebook - Received interstitial ad");
		
		mInterstitialManager.onInterstitialLoaded();
		if(listener != null)
			listener.onInterstitialLoaded();
	}

	/**
	 * Clicks reach only the listener, not the manager.
	 */
	public void onAdClicked(Ad ad) 
	{
		if(listener != null)
			listener.onInterstitialInteract();
	}	

}
