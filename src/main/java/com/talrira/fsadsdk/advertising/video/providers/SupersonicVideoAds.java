/*
 * Shows rewarded videos through the Supersonic mediation SDK, with this object as its
 * RewardedVideoListener. The constructor stores the activity, key and user id, then calls
 * initialize, which registers the listeners, starts rewarded video and validates the integration.
 * The callbacks keep three flags: mIsInitialized from init success or failure, mHasCampaigns from
 * availability changes, and mVideoAdCredited. playVideo clears mVideoAdCredited and a reward sets
 * it, so a close reports a cancel only when no reward came during that showing.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.nativex.monetization.MonetizationManager;
import com.supersonic.mediationsdk.integration.IntegrationHelper;
import com.supersonic.mediationsdk.logger.LogListener;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

public class SupersonicVideoAds extends VideoAdProvider implements RewardedVideoListener {

	private Supersonic mMediationAgent;
	private String mApplicationKey = "YOUR_SUPERSONIC_APP_KEY";
	private Activity mActivity;
	private String mUserID = "";
	private boolean mHasCampaigns = false;
	private boolean mVideoAdCredited = false;
	private boolean mIsInitialized = true;
	
	private String country;
	
	private static final String TAG = "supersonicVid";
	
	public SupersonicVideoAds(Activity activity, String applicationKey, String userID) {
		
		setName(TAG);
		setProviderID(VIDEO_AD_PROVIDER_SUPERSONIC);
		
		mActivity = activity;
		mApplicationKey = applicationKey;
		mUserID = userID;
		
		initialize();
		
	}
	
	private void initialize() {
		
		// Any exception here is printed and not rethrown, so construction still completes; pause
		// and resume check that mMediationAgent is not null before using it.
		try {
			mMediationAgent = SupersonicFactory.getInstance();
			mMediationAgent.setRewardedVideoListener( this );
			
			LogListener my_LogListener = new LogListener() {
		         @Override
		         public void onLog(SupersonicLogger.SupersonicTag supersonicTag, String message, int i) {                         
		             AdUtils.log("SUPERSONIC: "+supersonicTag+" : "+message);                         
		         }
		     };

			mMediationAgent.setLogListener( my_LogListener );
					
			mMediationAgent.initRewardedVideo(mActivity, mApplicationKey, mUserID );
			// Turns off MonetizationManager logging, which NativeXVideoAds turns on in its
			// constructor, so the provider constructed last decides the setting.
			MonetizationManager.enableLogging(false);
			IntegrationHelper.validateIntegration(mActivity);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	public boolean hasCampaigns() {
		
		return mHasCampaigns;
		
	}
	
	/**
	 * For example, a reward followed by a close gives only onAdViewed, while a close with no
	 * reward gives onAdCancelled.
	 */
	public void onRewardedVideoAdClosed() {
		if (!mVideoAdCredited) {
			mVideoAdListener.onAdCancelled();
		}
	}

	public void onRewardedVideoAdOpened() {
		
	}

	/**
	 * The flag is set before the viewed report, so the close callback that follows does not also
	 * report a cancel.
	 */
	public void onRewardedVideoAdRewarded(Placement placement) {
		if (mVideoAdListener != null) {
			mVideoAdCredited = true;
			mVideoAdListener.onAdViewed();
		}
	}

	public void onRewardedVideoInitFail(SupersonicError error) {
		mIsInitialized = false;
		AdUtils.log("Supersonic : Init fail: "+error);
	}

	public void onRewardedVideoInitSuccess() {
		mIsInitialized = true;
		AdUtils.log("Supersonic : Init Success");
	}

	public void onRewardedVideoShowFail(SupersonicError error) {
		if (mVideoAdListener != null) {
			mVideoAdListener.onAdFailed();
		}
	}

	/**
	 * This is the only writer of mHasCampaigns, so hasCampaigns returns false until the SDK
	 * reports availability.
	 */
	public void onVideoAvailabilityChanged(boolean canShowVideo) {
		
		AdUtils.log("Supersonic has offers: "+canShowVideo);
		
		mHasCampaigns = canShowVideo;
	}

	public void onVideoEnd() {
		
	}

	public void onVideoStart() {
		
	}

	public void pause() {
		if (mMediationAgent != null) {
			mMediationAgent.onPause(mActivity);
		}
	}

	public boolean playVideo() {
		
		// The init check comes before the availability check, so the log names an init failure
		// rather than a missing ad.
		if (!mIsInitialized) {
			AdUtils.log("Supersonic : video ads not initialized!");
			return false;
		} else if (!hasCampaigns()) {
			AdUtils.log("Supersonic : No video ads available");
			return false;
		}
		
		// Reset for each showing so that a reward from an earlier video does not suppress the
		// cancel when this one closes.
		mVideoAdCredited = false;
		mMediationAgent.showRewardedVideo();
		
		return true;
	}

	public void resume(Activity activity) {

		mActivity = activity;
		if (mMediationAgent != null) {
			mMediationAgent.onResume(mActivity);
		}
	}

}
