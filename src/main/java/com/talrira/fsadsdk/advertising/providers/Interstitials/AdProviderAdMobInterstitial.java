/*
 * Wraps a Google Mobile Ads interstitial behind the provider interface: initialise builds the ad
 * from the manager's activity and the unit id, loadInterstitial requests an ad, and show displays
 * it. Results come back through the inner listener, which reports to both the inherited optional
 * listener and the interstitial manager. An exception while loading or showing nulls the ad, so
 * the next load rebuilds it through initialise.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdProviderAdMobInterstitial extends InterstitialProvider{

	private InterstitialAd interstitial = null;
	private String admobId = null;
	private String mProviderName = "admobInt";
	
	public AdProviderAdMobInterstitial(String admobId)
	{
		this.admobId=admobId;
	}
	
	public AdProviderAdMobInterstitial(String admobId, InterstitialListener listener)
	{
		this.admobId=admobId;
		this.listener=listener;
	}
	
	@Override
	public String getName()
	{
		return  mProviderName;
	}

	@Override
	public void initialise() 
	{
		AdUtils.log(getName() + " - Initialising");   
		// Dereferences the inherited manager, so it must be set before initialise or the first
		// load runs.
		interstitial = new InterstitialAd(mInterstitialManager.getActivity());
		interstitial.setAdUnitId(admobId);
		interstitial.setAdListener(new AdMobInterstitialListener());
	}

	@Override
	public void loadInterstitial() 
	{
		try
		{
			AdUtils.log(getName() + " - Loading interstitial");	
			// Lazy creation lets a load run before initialise, or after a failure nulled the ad.
			if(interstitial == null)
				initialise();
			AdRequest adRequest = new AdRequest.Builder().addTestDevice("4CD4B6FF19C57A277FB1A1A7F30E2A01").build();
			interstitial.loadAd(adRequest);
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
			// Out of memory drops the ad but, unlike the exception path, does not tell the manager
			// the view failed.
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
			// If no ad exists yet, the exception from this call lands in the catch below, which
			// reports a failed view.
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
	

	protected class AdMobInterstitialListener extends AdListener 
	{

		public AdMobInterstitialListener()
		{
		}

		@Override
        public void onAdClosed()
		{
        	AdUtils.log("AdMob interstitial closed");
    		if(listener != null)
    			listener.onInterstitialDismiss();
			// A closed ad counts as a successful view for the manager, reported after the
			// listener's dismiss.
			mInterstitialManager.onInterstitialViewSuccess();
       }

		@Override
        public void onAdFailedToLoad(int errorCode)
		{
        	AdUtils.log("admob Interstitial failed to load with error code: " + errorCode);
        	if(listener != null)
    			listener.onInterstitialFailed();
			mInterstitialManager.onInterstitialViewFailed();
        }

		@Override
        public void onAdLoaded()
		{
			AdUtils.log("admob - Received interstitial ad");
			
			// The manager hears of the load before the optional listener.
			mInterstitialManager.onInterstitialLoaded();
    		if(listener != null)
    			listener.onInterstitialLoaded();
        }

	}
}
