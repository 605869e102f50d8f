/*
 * Shows NativeX videos for the Main_Menu_Screen placement. The constructor builds a session
 * listener, a reward listener and an ad-event listener, then creates a session; when the session
 * succeeds, mInitialized is set and the first ad is fetched. A completed video reports viewed and
 * fetches the next ad, errors and no-fill report failure, and a dismissal reports a cancel.
 * hasCampaigns, and so playVideo, answer false until the session has succeeded.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;

import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.concurrent.Semaphore;

public class NativeXVideoAds extends VideoAdProvider {

	private SessionListener mSessionListener;
	private RewardListener mRewardListener;
	private Activity mActivity;
	private OnAdEventV2 mAdEventListener;
	private static String TAG = "nativexVid";
	
	private boolean mInitialized = false;

    private Semaphore mLoadSemaphore;
    private static final int LOAD_TIMEOUT_MS = 10000;
	
	public NativeXVideoAds(Activity activity, String appID) {
		
		setName(TAG);
		setProviderID(VIDEO_AD_PROVIDER_NATIVEX);

		mActivity = activity;
		
		// mAdEventListener is assigned further down but before createSession is called, and the
		// field is read only when this callback runs, so the fetch gets a non-null listener.
		mSessionListener = new SessionListener() {

			public void createSessionCompleted(boolean success, boolean isLoginSession, String errorMessage) {
				if (success) {
					mInitialized = true;
					MonetizationManager.fetchAd(mActivity, NativeXAdPlacement.Main_Menu_Screen, mAdEventListener);
				} else {
					mInitialized = false;
				}
			}
		};
		
		mRewardListener = new RewardListener() {
			
			// Redemptions arrive here but are not acted on; viewing is reported from
			// VIDEO_COMPLETED instead.
			public void onRedeem(RedeemRewardData data) {
				
			}
		};
		
		MonetizationManager.enableLogging(true);
		
		mAdEventListener = new OnAdEventV2() {
			
			public void onEvent(AdEvent event, AdInfo ad, String error) {
				
				switch (event) {
				
				case VIDEO_COMPLETED:
					mVideoAdListener.onAdViewed();
					// Fetching right after completion starts loading the next ad for the following
					// hasCampaigns check.
					MonetizationManager.fetchAd(mActivity, NativeXAdPlacement.Main_Menu_Screen, mAdEventListener);
					break;
					
				case ERROR: 
					mVideoAdListener.onAdFailed();
					break;
					
				case NO_AD:
					mVideoAdListener.onAdFailed();
					break;
					
				case DISMISSED:
					mVideoAdListener.onAdCancelled();
					break;

				// Any other event produces no listener call.
				default:
					break;
				}
				
			}
		};
		
		MonetizationManager.setRewardListener( mRewardListener );
		MonetizationManager.createSession(activity, appID, mSessionListener);
	}
	
	public boolean hasCampaigns() {
		
		if (mInitialized) {
			
			if (MonetizationManager.isAdReady(NativeXAdPlacement.Main_Menu_Screen)) {
				return true;
			} else {
				// A miss starts a fetch and returns false, so a later call can return true once
				// the ad has loaded.
				MonetizationManager.fetchAd(mActivity, NativeXAdPlacement.Main_Menu_Screen, mAdEventListener);
				return false;
			}
			
		}
		
		return false;
	}

	public void pause() {
		
	}

	public boolean playVideo() {
		
		if (!hasCampaigns()) {
			return false;
		
		}
		
		MonetizationManager.showReadyAd(mActivity, NativeXAdPlacement.Main_Menu_Screen, null);
		
		return true;
	}

	public void resume(Activity activity) {
		// pause does nothing, and resume only swaps the activity used for later fetches and shows.
		mActivity = activity;
	}
}
