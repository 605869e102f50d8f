// Stand-in for the NativeX SDK; noFill makes every fetch answer NO_AD. Show events go to the fetch's listener.
package com.nativex.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;

import java.util.HashMap;
import java.util.Map;

public class MonetizationManager {
	public static boolean noFill = false;
	private static RewardListener sRewardListener;
	private static final Map<NativeXAdPlacement, OnAdEventV2> sReadyAds = new HashMap<NativeXAdPlacement, OnAdEventV2>();

	public static void enableLogging(boolean enabled) {}
	public static void setRewardListener(RewardListener listener) { sRewardListener = listener; }
	public static boolean isAdReady(NativeXAdPlacement placement) { return sReadyAds.containsKey(placement); }

	/**
	 * Unlike NativeX, which contacts its server, this always reports success.
	 */
	public static void createSession(Activity activity, String appId, SessionListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.createSessionCompleted(true, false, null));
	}

	public static void fetchAd(Activity activity, NativeXAdPlacement placement, OnAdEventV2 listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (noFill) listener.onEvent(AdEvent.NO_AD, null, "No ad available"); else sReadyAds.put(placement, listener);
		});
	}

	/**
	 * Unlike NativeX, this shows nothing: it redeems a reward and sends VIDEO_COMPLETED even when
	 * nothing was fetched for the placement.
	 */
	public static void showReadyAd(Activity activity, NativeXAdPlacement placement, OnAdEventV2 listener) {
		OnAdEventV2 fetchListener = sReadyAds.remove(placement);
		new Handler(Looper.getMainLooper()).post(() -> {
			OnAdEventV2 events = listener != null ? listener : fetchListener;
			if (sRewardListener != null) sRewardListener.onRedeem(new RedeemRewardData());
			if (events != null) events.onEvent(AdEvent.VIDEO_COMPLETED, null, null);
		});
	}
}
