// Stand-in for the Omniata analytics SDK: logs each call and its arguments; a channel answers empty, or fails under noFill.
package com.omniata.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike Omniata, nothing reaches an analytics server, and the push settings change nothing.
 */
public class Omniata {
	public static boolean noFill = false;
	private static final String TAG = "Omniata";

	public static void initialize(Context context, String userId, String secretKey, String apiKey) {
		Log.d(TAG, "initialize " + context + " " + userId + " " + secretKey + " " + apiKey);
	}

	public static void disablePushNotifications() { Log.d(TAG, "disablePushNotifications"); }
	public static void enablePushNotifications(String projectNumber) { Log.d(TAG, "enablePushNotifications " + projectNumber); }
	public static void setApiKey(String apiKey) { Log.d(TAG, "setApiKey " + apiKey); }
	public static void setUserId(String userId) { Log.d(TAG, "setUserId " + userId); }
	public static void trackAdvertiserID() { Log.d(TAG, "trackAdvertiserID"); }
	public static void track(String eventType) { Log.d(TAG, "track " + eventType); }
	public static void track(String eventType, JSONObject params) { Log.d(TAG, "track " + eventType + " " + params); }
	public static void trackLoad() { Log.d(TAG, "trackLoad"); }
	public static void trackRevenue(double total, String currency) { Log.d(TAG, "trackRevenue " + total + " " + currency); }

	public static void trackRevenue(double total, String currency, JSONObject params) {
		Log.d(TAG, "trackRevenue " + total + " " + currency + " " + params);
	}

	public static void channel(int channelId, OmniataChannelEngine engine) {
		Log.d(TAG, "channel " + channelId + " " + engine);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (noFill) engine.onError(0, new Exception("Channel " + channelId + " unavailable"));
			else engine.onSuccess(200, new JSONArray());
		});
	}
}
