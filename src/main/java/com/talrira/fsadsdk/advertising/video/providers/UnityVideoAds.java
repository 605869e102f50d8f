/*
 * Adapts Unity Ads. The constructor initializes the SDK with this object as its listener, and
 * hasCampaigns asks the SDK whether it is both initialized and ready. Finish and error callbacks
 * become listener calls. pause does nothing, and resume only stores the activity for the next
 * show.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityVideoAds extends VideoAdProvider implements IUnityAdsListener {

	private Activity mActivity;
	
	public UnityVideoAds(Activity activity, String gameID) {

		setName("unityadsVid");
		setProviderID(VIDEO_AD_PROVIDER_UNITY);
		
		mActivity = activity;	    
		UnityAds.initialize(mActivity, gameID, this);
		
	}

	public boolean hasCampaigns() {
		
		if (UnityAds.isInitialized() && UnityAds.isReady()) {
			return true;
		}
		
		return false;
	}

	/**
	 * An SDK error is reported as a cancel, not as a failure.
	 */
	public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
		mVideoAdListener.onAdCancelled();
	}

	public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {
		
		// A skipped ad reports nothing and an error a failure; a completed ad counts as viewed.
		if (state == UnityAds.FinishState.SKIPPED) {
			
		} else if (state == UnityAds.FinishState.ERROR) {
			mVideoAdListener.onAdFailed();
		} else {
			mVideoAdListener.onAdViewed();
		}
	}

	public void onUnityAdsReady(String placementId) {
		
	}

	public void onUnityAdsStart(String placementId) {
		
	}

	public void pause() {
		
	}

	public boolean playVideo() {

		if (!hasCampaigns()) {
			return false;
		}
		
		// true only means the show was requested; the outcome arrives later through
		// onUnityAdsFinish.
		UnityAds.show(mActivity);
		
		return true;
	}

	public void resume(Activity activity) {
		mActivity = activity;
	}

}
