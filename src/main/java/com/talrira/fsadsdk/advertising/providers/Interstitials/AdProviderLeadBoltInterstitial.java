/*
 * Drives the static AppTracker SDK for interstitials using the module type "inapp". initialise
 * installs a module listener and starts a session with the app key; loadInterstitial caches a
 * module and show loads it for display. The anonymous listener reports cache, failure, close and
 * click events to the manager and to this provider's own optional listener.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class AdProviderLeadBoltInterstitial extends InterstitialProvider{
	
	private AppModuleListener mLeadBoltListener;
	private String mApplicationKey = "";
	private String mProviderName = "leadboltInt";
	Activity mActivity;
	private InterstitialListener mListener;
	
	public AdProviderLeadBoltInterstitial (Activity activity, String applicationKey, InterstitialListener listener)
	{
		super();
		mActivity = activity;
        mApplicationKey = applicationKey;
        mListener = listener;
	}
	
	@Override
	public String getName()
	{
		return mProviderName;
	}
	
	@Override
	public void initialise() 
	{
		// Each initialise call builds a new listener and registers it again.
		mLeadBoltListener = new AppModuleListener() {
			@Override
			public void onModuleLoaded(String type) {
		    	AdUtils.log("leadbolt: loaded");
			}

			@Override
			public void onModuleFailed(String type, String msg, boolean isCache) {
		    	AdUtils.log("leadbolt: failed");
				mInterstitialManager.onInterstitialViewFailed();
				if(mListener != null)
					mListener.onInterstitialFailed();
			}

			@Override
			public void onModuleClosed(String type) {
		    	AdUtils.log("leadbolt: closed");
				// A close is the only event that signals a shown ad, so it reports success and
				// then both show and dismiss to the listener together.
				mInterstitialManager.onInterstitialViewSuccess();
				if(mListener != null)
					mListener.onInterstitialShow();
				if(mListener != null)
					mListener.onInterstitialDismiss();
			}

			@Override
			public void onMediaFinished(boolean closed) {
		    	AdUtils.log("leadbolt: finished");
			}

			@Override
			public void onModuleCached(String type) {
		    	AdUtils.log("leadbolt: cached");
				mInterstitialManager.onInterstitialLoaded();
				if(mListener != null)
					mListener.onInterstitialLoaded();
				
			}

			@Override
			public void onModuleClicked(String type) {
		    	AdUtils.log("leadbolt: clicked");
				if(mListener != null)
					mListener.onInterstitialInteract();
			}
		};
		
		AppTracker.setModuleListener(mLeadBoltListener);
		// The session gets the application context, while load, show, pause and resume use the
		// stored activity.
		AppTracker.startSession(mActivity.getApplicationContext(), mApplicationKey);
	}
	
	@Override
	public void loadInterstitial() 
	{
		AppTracker.loadModuleToCache(mActivity, "inapp");
	}
	
	@Override
	public void onPause() 
	{
		AppTracker.pause(mActivity);
	}
	
	@Override
	public void onResume(Activity activity) 
	{
		// Stores the new activity so later load and show calls use it.
		mActivity = activity;
		AppTracker.resume(mActivity);
	}
	
	@Override
	public void setName(String name)
	{
		mProviderName = name;
	}
	
	@Override
	public void show() 
	{
		AppTracker.loadModule(mActivity, "inapp");
	}
}
