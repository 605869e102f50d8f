package com.talrira.fsadsdk.advertising.analytics;

import com.flurry.android.FlurryAgent;

/**
 * The default strategy: the page path becomes an event of the analytics SDK itself (Flurry, the
 * only provider that uses a strategy).
 */
public class NativeTrackingStrategy implements ITrackingStrategy {
	@Override
	public void track(String path) {
		FlurryAgent.logEvent(path);
	}
}
