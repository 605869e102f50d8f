// Stand-in for the AdColony SDK; noFill makes its zones unavailable.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdColony {
	public static boolean noFill = false;
	static final List<AdColonyV4VCListener> sRewardListeners = new ArrayList<AdColonyV4VCListener>();
	private static final List<AdColonyAdAvailabilityListener> sAvailabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();

	public static void addV4VCListener(AdColonyV4VCListener listener) { sRewardListeners.add(listener); }
	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) { sAvailabilityListeners.add(listener); }
	public static void pause() {}
	public static void resume(Activity activity) {}

	/**
	 * Announces each zone's availability once, after configure, to listeners added by then; noFill
	 * is read when the post runs.
	 */
	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (String zoneId : zoneIds)
				for (AdColonyAdAvailabilityListener listener : sAvailabilityListeners)
					listener.onAdColonyAdAvailabilityChange(!noFill, zoneId);
		});
	}
}
