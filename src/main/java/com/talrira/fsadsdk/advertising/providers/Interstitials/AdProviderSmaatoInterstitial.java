/*
 * Adapts a Smaato Interstitial to the shared provider flow. The constructor stores the activity,
 * ids and listener; initialise builds the ad and sets its numeric ids; and loadInterstitial starts
 * an asynchronous load. The InterstitialAdListener callbacks then report to the
 * InterstitialManager and to mListener, a field of its own rather than the inherited listener.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

public class AdProviderSmaatoInterstitial extends InterstitialProvider implements InterstitialAdListener {

	private InterstitialListener mListener;
	private Activity mActivity;
	private String mPublisherID;
	private String mAdSpaceID;
	private Interstitial mInterstitial;
	
	@Override
	public void setName(String name) {
		mProviderName = name;
	}
	
	private String mProviderName = "smaatoInt";
	
	@Override
	public String getName() {
		return mProviderName;
	}	
	
	@Override
	public void show() {
		mInterstitial.show();
	}
	
	public AdProviderSmaatoInterstitial(Activity activityReference, String publisherID, String adSpaceID, InterstitialListener listener) 
	{
		mActivity = activityReference;
		mListener = listener;
		mPublisherID = publisherID;
		mAdSpaceID = adSpaceID;		
	}

	@Override
	public void initialise() 
	{
		mInterstitial = new Interstitial(mActivity);
		
		mInterstitial.setInterstitialAdListener(this);

		// Long.parseLong throws NumberFormatException for null or non-numeric ids, so bad ids fail
		// here, before any load.
		mInterstitial.getAdSettings().setPublisherId(Long.parseLong(mPublisherID));
		mInterstitial.getAdSettings().setAdspaceId(Long.parseLong(mAdSpaceID));		
	}

	@Override
	public void loadInterstitial() {
		mInterstitial.asyncLoadNewBanner();
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume(Activity activityReference) {
		// Only initialise reads mActivity, so an ad that is already built keeps the activity it
		// was created with.
		mActivity = activityReference;
	}

	@Override
	public void onFailedToLoadAd() {
		mInterstitialManager.onInterstitialViewFailed();
		if(mListener != null){
			mListener.onInterstitialFailed();
		}		
	}

	@Override
	public void onReadyToShow() {
		if(mListener != null){
			mListener.onInterstitialLoaded();
		}
		mInterstitialManager.onInterstitialLoaded();
	}

	@Override
	public void onWillClose() {
		// On close the manager records a successful view, and the listener gets onInterstitialShow
		// here rather than a dismiss.
		mInterstitialManager.onInterstitialViewSuccess();
		if(mListener != null){
			mListener.onInterstitialShow();
		}				
	}

	@Override
	public void onWillOpenLandingPage() {
	}

	@Override
	public void onWillShow() {	
	}
}
