/*
 * Adapts IAnalyticsProvider onto one Tracker built from the tracking id. startTracking and
 * stopTracking bracket a session, and each page view goes through that same tracker.
 */
package com.talrira.fsadsdk.advertising.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

/**
 * Page views go to a Google Analytics tracker, under the category set by setMainEventId.
 */
public class GoogleAnalyticsProvider implements IAnalyticsProvider {
	private Tracker mTracker;

	public GoogleAnalyticsProvider(String trackingId, Activity activity) {
		AdUtils.log("Google analytics provider created");
		mTracker = new Tracker(trackingId);
	}

	@Override
	public void startTracking() {
		mTracker.startSession();
	}

	@Override
	public void stopTracking() {
		mTracker.endSession();
	}

	@Override
	public void trackPageView(String path) {
		mTracker.sendPageView(path);
	}

	@Override
	public void setMainEventId(String id) {
		// The category is held by the tracker, so it applies to the page views sent after it.
		mTracker.setCategory(id);
	}
}
