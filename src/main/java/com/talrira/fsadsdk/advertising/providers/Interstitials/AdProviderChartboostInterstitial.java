/*
 * Drives Chartboost's static SDK for interstitials at the fixed location "Default". The
 * constructor starts the SDK with the app id and signature; initialise wires the shared delegate
 * to the manager and listener, turns off auto-caching and replays the activity lifecycle calls;
 * loadInterstitial caches an ad and show displays it. Load and show results reach the manager only
 * through that shared delegate.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.talrira.fsadsdk.advertising.providers.CommonChartboostDelegate;

public class AdProviderChartboostInterstitial extends InterstitialProvider{

	private ChartboostDelegate mDelegate;
	private Activity mActivity;
	private String mApplicationID;
	private String mApplicationSignature;
	/**
	 * Static, so setName on any instance renames every Chartboost provider.
	 */
	private static String mProviderName = "chartboostInt";
	
	public AdProviderChartboostInterstitial(Activity activity, String applicationID, String applicationSignature)
	{
		mApplicationID = applicationID;
		mApplicationSignature = applicationSignature;
		mActivity = activity;
		
		Chartboost.startWithAppId(mActivity, mApplicationID, mApplicationSignature);
	}
	
	public AdProviderChartboostInterstitial(Activity activity, String applicationID, String applicationSignature, InterstitialListener listener)
	{
		mApplicationID = applicationID;
		mApplicationSignature = applicationSignature;
		mActivity = activity;
		Chartboost.startWithAppId(mActivity, mApplicationID, mApplicationSignature);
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
		CommonChartboostDelegate.setInterstitialManager(mInterstitialManager,listener);
		mDelegate = CommonChartboostDelegate.getChartboostDelegate();
		
		// Caching is left to loadInterstitial.
		Chartboost.setAutoCacheAds(false);
		Chartboost.setDelegate(mDelegate);
		Chartboost.onCreate(mActivity);
		Chartboost.onStart(mActivity);
		Chartboost.onResume(mActivity);
    }
	
	@Override
	public void loadInterstitial() 
	{
		Chartboost.cacheInterstitial("Default");
	}

	@Override
	public void onPause() 
	{
		Chartboost.onPause(mActivity);
	}

	@Override
	public void onResume(Activity activity) 
	{
		// Keeps the new activity so later pause calls target it.
		mActivity = activity;
		Chartboost.onResume(mActivity);
	}
	
	@Override
	public void setName(String name)
	{
		mProviderName = name;
	}

	@Override
	public void show() 
	{
		Chartboost.showInterstitial("Default");
	}
}
