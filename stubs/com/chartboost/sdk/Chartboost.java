// Stand-in for the Chartboost SDK; noFill makes every load of this SDK fail.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	public static boolean noFill = false;
	private static ChartboostDelegate sDelegate;
	private static final Set<String> sCachedVideos = new HashSet<String>();

	public static void startWithAppId(Activity activity, String appId, String appSignature) {}
	public static void setAutoCacheAds(boolean autoCache) {}
	public static void setDelegate(ChartboostDelegate delegate) { sDelegate = delegate; }
	public static void onCreate(Activity activity) {}
	public static void onStart(Activity activity) {}
	public static void onResume(Activity activity) {}
	public static void onPause(Activity activity) {}
	public static void onStop(Activity activity) {}
	public static void onDestroy(Activity activity) {}
	public static boolean hasRewardedVideo(String location) { return sCachedVideos.contains(location); }

	public static void cacheInterstitial(String location) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (sDelegate == null) return;
			if (noFill) sDelegate.didFailToLoadInterstitial(location, CBImpressionError.NO_AD_FOUND);
			else sDelegate.didCacheInterstitial(location);
		});
	}

	public static void showInterstitial(String location) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (sDelegate == null) return;
			sDelegate.didDisplayInterstitial(location);
			sDelegate.didCloseInterstitial(location);
		});
	}

	public static void cacheRewardedVideo(String location) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!noFill) sCachedVideos.add(location);
			else if (sDelegate != null) sDelegate.didFailToLoadRewardedVideo(location, CBImpressionError.NO_AD_FOUND);
		});
	}

	public static void showRewardedVideo(String location) {
		sCachedVideos.remove(location);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (sDelegate == null) return;
			// No video plays: completion, close and dismiss are all reported at once in one posted
			// task, whereas Chartboost reports them as the player watches and closes it.
			sDelegate.didCompleteRewardedVideo(location, 1);
			sDelegate.didCloseRewardedVideo(location);
			sDelegate.didDismissRewardedVideo(location);
		});
	}
}
