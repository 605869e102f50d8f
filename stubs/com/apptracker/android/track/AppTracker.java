// Stand-in for the LeadBolt (AppTracker) SDK; noFill makes every load of this SDK fail.
package com.apptracker.android.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.listener.AppModuleListener;

public class AppTracker {
	public static boolean noFill = false;
	private static AppModuleListener sListener;

	public static void setModuleListener(AppModuleListener listener) { sListener = listener; }
	public static void startSession(Context context, String appKey) {}
	public static void pause(Context context) {}
	public static void resume(Context context) {}

	public static void loadModuleToCache(Context context, String placement) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (sListener == null) return;
			if (noFill) sListener.onModuleFailed(placement, "No ad available", true); else sListener.onModuleCached(placement);
		});
	}

	public static void loadModule(Context context, String placement) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (sListener == null) return;
			if (noFill) {
				sListener.onModuleFailed(placement, "No ad available", false);
				return;
			}
			// Reported as loaded and then closed at once with nothing shown; the real SDK closes
			// only when the player dismisses the ad.
			sListener.onModuleLoaded(placement);
			sListener.onModuleClosed(placement);
		});
	}
}
