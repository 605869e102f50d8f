package com.talrira.fsadsdk.advertising.analytics;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.tune.Tune;

/**
 * Tune install and session tracking. A user who has started the game before is an existing user,
 * not a new install.
 */
public class TuneMobileAppTracker {
	private Tune mTune;

	public TuneMobileAppTracker(Activity activity, String conversionId, String conversionKey, int startupCount) {
		mTune = Tune.init(activity.getApplicationContext(), conversionId, conversionKey);
		mTune.setExistingUser(startupCount > 0);
		AdUtils.log("Tune tracker created, startups " + startupCount);
	}

	public void onResume() {
		mTune.measureSession();
	}
}
