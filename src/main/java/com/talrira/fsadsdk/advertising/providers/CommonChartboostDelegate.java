/*
 * Keeps one shared ChartboostDelegate, created lazily on first request, which forwards
 * interstitial and rewarded-video events to whatever targets the static setters last registered.
 * Interstitial cache, display and load-failure events go to the InterstitialManager and then, when
 * it is set, to the InterstitialListener. Clicks and closes go only to the listener, and a
 * completed rewarded video goes to the video listener. setInterstitialManager must run before the
 * first interstitial event, and setVideoAdListener before a video completes, because those targets
 * are called without a null check.
 */
package com.talrira.fsadsdk.advertising.providers;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.talrira.fsadsdk.advertising.InterstitialManager;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialListener;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.video.IVideoAdListener;

public class CommonChartboostDelegate {
	
	/**
	 * Built on the first getChartboostDelegate call and reused afterwards; since every field is
	 * static, one registration serves every caller.
	 */
	private static ChartboostDelegate mCommonChartboostDelegate;
	private static InterstitialManager mInterstitialManager;
	private static InterstitialListener mInterstitialListener;
	private static IVideoAdListener mVideoAdListener;
	
	public static ChartboostDelegate getChartboostDelegate() {
		if(mCommonChartboostDelegate == null) {
			mCommonChartboostDelegate = new ChartboostDelegate() {
				@Override
				public void didCacheInterstitial(String location) {
					mInterstitialManager.onInterstitialLoaded();
					AdUtils.log("chartboost cached");
					if(mInterstitialListener != null)
						mInterstitialListener.onInterstitialLoaded();
				}
				@Override
				public void didClickInterstitial(String location) {
					if(mInterstitialListener != null)
						mInterstitialListener.onInterstitialInteract();
				}
				@Override
				public void didCloseInterstitial(String location) {
					if(mInterstitialListener != null)
						mInterstitialListener.onInterstitialDismiss();
				}
				// Rewarded-video close, dismiss and load failure are ignored; only completion is
				// forwarded.
				@Override
				public void didCloseRewardedVideo(String location) {
						
				}
				@Override
				public void didCompleteRewardedVideo(String location, int reward) {
					AdUtils.log("video viewed");
					mVideoAdListener.onAdViewed();
				}
				@Override
				public void didDismissRewardedVideo(String location) {
						
				}
				@Override
				public void didDisplayInterstitial(String location) {
					mInterstitialManager.onInterstitialViewSuccess();
					if(mInterstitialListener != null)
						mInterstitialListener.onInterstitialShow();
				}
				@Override
				public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
					mInterstitialManager.onInterstitialViewFailed();
					AdUtils.log("chartboost failed");
					if(mInterstitialListener != null)
						mInterstitialListener.onInterstitialFailed();
				}
				@Override
				public void didFailToLoadRewardedVideo(String location,
						CBError.CBImpressionError error) {
						
				}
			};
		}
		return mCommonChartboostDelegate;
	}

	public static void setInterstitialManager(InterstitialManager interstitialManager,
            InterstitialListener interstitialListener) {
		AdUtils.log("Manager is set to " + interstitialManager);
		mInterstitialManager = interstitialManager;
		mInterstitialListener = interstitialListener;
	}
	
	public static void setVideoAdListener(IVideoAdListener videoAdListener) {
		mVideoAdListener = videoAdListener;
	}
	
}
