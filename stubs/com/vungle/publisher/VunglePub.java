// Stand-in for the Vungle SDK; noFill makes its ads unplayable.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
	public static boolean noFill = false;
	private static final VunglePub sInstance = new VunglePub();
	private final AdConfig mGlobalAdConfig = new AdConfig();
	private EventListener[] mListeners = new EventListener[0];
	private boolean mInitialized;

	public static VunglePub getInstance() { return sInstance; }
	public void setEventListeners(EventListener... listeners) { mListeners = listeners; }
	public AdConfig getGlobalAdConfig() { return mGlobalAdConfig; }
	public boolean isAdPlayable() { return mInitialized && !noFill; }
	public void onPause() {}
	public void onResume() {}

	public void init(Context context, String appId) {
		new Handler(Looper.getMainLooper()).post(() -> {
			mInitialized = true;
			for (EventListener listener : mListeners) listener.onAdPlayableChanged(isAdPlayable());
		});
	}

	/**
	 * Unlike Vungle, this plays no video and ignores the config: each listener gets a completed
	 * 30000 ms view at once, or onAdUnavailable when not playable.
	 */
	public void playAd(AdConfig config) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (EventListener listener : mListeners) {
				if (!isAdPlayable()) {
					listener.onAdUnavailable("No ad available");
					continue;
				}
				listener.onAdStart();
				listener.onVideoView(true, 30000, 30000);
				listener.onAdEnd(false);
			}
		});
	}
}
