// Stand-in for the Unity Ads SDK; noFill leaves it never ready.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
	public static boolean noFill = false;
	private static IUnityAdsListener sListener;
	private static boolean sInitialized;

	public enum UnityAdsError {}
	public enum FinishState { ERROR, SKIPPED, COMPLETED }

	public static boolean isInitialized() { return sInitialized; }
	public static boolean isReady() { return sInitialized && !noFill; }

	public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
		sListener = listener;
		new Handler(Looper.getMainLooper()).post(() -> {
			sInitialized = true;
			if (isReady()) sListener.onUnityAdsReady("video");
		});
	}

	/**
	 * Unlike Unity Ads, this plays nothing: it reports start and then a COMPLETED finish, even
	 * when not ready.
	 */
	public static void show(Activity activity) {
		new Handler(Looper.getMainLooper()).post(() -> {
			sListener.onUnityAdsStart("video");
			sListener.onUnityAdsFinish("video", FinishState.COMPLETED);
		});
	}
}
