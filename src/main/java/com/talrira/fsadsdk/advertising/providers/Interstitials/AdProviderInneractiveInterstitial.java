/*
 * Adapts an Inneractive interstitial view to the provider interface. The constructor initialises
 * the Inneractive SDK with the activity; initialise builds the view for the app id and registers
 * this object as its listener, and load and show call straight through to it. Events go to this
 * provider's own listener field and to the manager; a successful view is reported when the ad is
 * shown, not when it is dismissed.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.inneractive.api.ads.sdk.InneractiveAdManager;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;

public class AdProviderInneractiveInterstitial extends InterstitialProvider implements InneractiveInterstitialView.InneractiveInterstitialAdListener
{

	private InneractiveInterstitialView mInterstitial;
	private Activity mActivity;
	/**
	 * Separate from the listener field the other providers use; the callbacks below read only this
	 * one.
	 */
	private InterstitialListener mListener;
	private String mProviderName;
	private String mApplicationID;
	
	public AdProviderInneractiveInterstitial(Activity activity,String applicationID, InterstitialListener listener)
    {
		mProviderName = "inneractiveInt";
		mActivity = activity;
		mListener = listener;
		mApplicationID = applicationID;
    	InneractiveAdManager.initialize(mActivity);
    }
	
	@Override
	public String getName(){
		return mProviderName;
	}
	
	@Override
	public void initialise() 
	{
		mInterstitial = new InneractiveInterstitialView(mActivity,mApplicationID);
		mInterstitial.setInterstitialAdListener(this);
	}
	
	@Override
	public void loadInterstitial()
	{
		// Requires initialise first, since the view is created only there.
		mInterstitial.loadAd();
	}
	
	@Override
	public void onPause() 
	{
	}
	@Override
	public void onResume(Activity activity) 
	{
		// Only a view created after this picks up the new activity.
		mActivity = activity;
	}
	
	@Override
	public void setName(String name)
	{
		mProviderName = name;
	}
	
	@Override
	public void show() 
	{
		mInterstitial.showAd();
	}

	public void inneractiveAdWillOpenExternalApp(InneractiveAdView view) 
	{
	}
	
	/**
	 * Both loaded callbacks, default and regular, report the same way: listener first, then
	 * manager.
	 */
	public void inneractiveDefaultInterstitialLoaded(InneractiveInterstitialView view) 
	{
		if(mListener != null)
			mListener.onInterstitialLoaded();
		
		mInterstitialManager.onInterstitialLoaded();
	}

	public void inneractiveInternalBrowserDismissed(InneractiveAdView view) 
	{
	}
	
	public void inneractiveInterstitialClicked(InneractiveInterstitialView view) 
	{
		if(mListener != null)
			mListener.onInterstitialInteract();
	}
	
	/**
	 * Dismissal only informs the listener; the manager already counted the view when it was shown.
	 */
	public void inneractiveInterstitialDismissed(InneractiveInterstitialView view) 
	{
		if(mListener != null)
			mListener.onInterstitialDismiss();
	}
	
	public void inneractiveInterstitialFailed(InneractiveInterstitialView view, InneractiveErrorCode errCode) 
	{
		mInterstitialManager.onInterstitialViewFailed();
		if(mListener != null)
			mListener.onInterstitialFailed();
	}
	
	public void inneractiveInterstitialLoaded(InneractiveInterstitialView view) 
	{
		if(mListener != null)
			mListener.onInterstitialLoaded();
		
		mInterstitialManager.onInterstitialLoaded();
	}
	
	public void inneractiveInterstitialShown(InneractiveInterstitialView view) 
	{
		mInterstitialManager.onInterstitialViewSuccess();
		if(mListener != null)
			mListener.onInterstitialShow();
	}
	
	public void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView view) 
	{
	}
}
