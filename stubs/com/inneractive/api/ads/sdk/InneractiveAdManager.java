// Stand-in for the Inneractive SDK entry point; noFill makes every load of this SDK fail.
package com.inneractive.api.ads.sdk;

import android.content.Context;

public class InneractiveAdManager {
	public static boolean noFill = false;

	public static void initialize(Context context) {}
	public static void activityPaused() {}
	public static void activityResumed() {}
}
