package com.lanrania.sdk.android;

/**
 * The precache store's logger: hands its lines to Android's log.
 */
public class Logger {
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
