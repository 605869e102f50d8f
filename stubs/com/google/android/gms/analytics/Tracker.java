// Stand-in for the Google Analytics tracker: it sends nothing, it logs each hit (tag "GoogleAnalytics").
package com.google.android.gms.analytics;

import android.util.Log;

public class Tracker {
	private static final String TAG = "GoogleAnalytics";
	private String mTrackingId;
	private String mCategory = "";

	public Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void startSession() {
		Log.i(TAG, mTrackingId + " session start");
	}

	public void endSession() {
		Log.i(TAG, mTrackingId + " session end");
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	public void sendPageView(String path) {
		Log.i(TAG, mTrackingId + " pageview " + mCategory + "/" + path);
	}
}
