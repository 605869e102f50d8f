/*
 * Wraps the VunglePub singleton. The constructor initializes it with the API key, registers this
 * object for events, and turns on sound and auto-rotation in the global ad config that every play
 * reuses. Availability is read directly from isAdPlayable, and unavailable ads and finished views
 * become listener calls.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;
import android.util.Log;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

public class VungleVideoAds extends VideoAdProvider implements EventListener {
    final VunglePub mVunglePub = VunglePub.getInstance();
    final AdConfig mGlobalAdConfig;

	public VungleVideoAds(Activity activity, String vungleApiKey) {
        setName("vungleVid");
        setProviderID(VIDEO_AD_PROVIDER_VUNGLE);

        mVunglePub.init(activity, vungleApiKey);
        mVunglePub.setEventListeners(this);
        mGlobalAdConfig = mVunglePub.getGlobalAdConfig();
        mGlobalAdConfig.setSoundEnabled(true);
        mGlobalAdConfig.setOrientation(Orientation.autoRotate);
        Log.e("", "vungle init done");
	}

	public boolean hasCampaigns() {
		return mVunglePub.isAdPlayable();
	}

	public boolean playVideo() {
        Log.e("", "trying to play");
		boolean success = false;
		if (mVunglePub.isAdPlayable()) {
            mVunglePub.playAd(mGlobalAdConfig);
            Log.e("", "playing");
			success = true;
		} else {
            Log.e("", "not playable");
        }
		
		return success;
	}

	public void pause() {
		mVunglePub.onPause();
	}

	/**
	 * The activity argument is not used, because the SDK resume call takes no activity.
	 */
	public void resume(Activity activity) {
		mVunglePub.onResume();
	}

	@Override
	public void onAdEnd(boolean wasCallToActionClicked) {
		
	}

	@Override
	public void onAdStart() {
		
	}

	@Override
	public void onAdUnavailable(String reason) {
		
		// Each callback checks for a listener, so events that arrive before setListener are
		// dropped.
		if (mVideoAdListener != null) {
			mVideoAdListener.onAdFailed();
		}
		
	}

	/**
	 * Any view that did not complete reports a cancel, however long it ran; for example, 29000 of
	 * 30000 ms watched still counts as cancelled.
	 */
	@Override
	public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
		if (isCompletedView) {
			if (mVideoAdListener != null) {
				mVideoAdListener.onAdViewed();
			}
		} else {
			if (mVideoAdListener != null) {
				mVideoAdListener.onAdCancelled();
			}			
		}
	}

	@Override
	public void onAdPlayableChanged(boolean isAdPlayable) {
		
	}
	
}
