// Stand-in for the Flurry analytics agent: logs each call and its arguments.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Each call only logs; the real agent reports sessions and events to Flurry.
 */
public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void setLogEnabled(boolean enabled) { Log.d(TAG, "setLogEnabled " + enabled); }
	public static void setLogEvents(boolean logEvents) { Log.d(TAG, "setLogEvents " + logEvents); }
	public static void setLogLevel(int level) { Log.d(TAG, "setLogLevel " + level); }
	public static void onStartSession(Context context, String apiKey) { Log.d(TAG, "onStartSession " + context + " " + apiKey); }
	public static void logEvent(String eventId) { Log.d(TAG, "logEvent " + eventId); }
	public static void onEndSession(Context context) { Log.d(TAG, "onEndSession " + context); }
}
