// Stand-in for the Tune attribution SDK: it sends nothing, it logs each call (tag "Tune").
package com.tune;

import android.content.Context;
import android.util.Log;

public class Tune {
	private static final String TAG = "Tune";
	private String mAdvertiserId;

	private Tune(String advertiserId) {
		mAdvertiserId = advertiserId;
	}

	public static Tune init(Context context, String advertiserId, String conversionKey) {
		Log.i(TAG, advertiserId + " init");
		return new Tune(advertiserId);
	}

	public void setExistingUser(boolean existing) {
		Log.i(TAG, mAdvertiserId + " existing user " + existing);
	}

	public void measureSession() {
		Log.i(TAG, mAdvertiserId + " session");
	}
}
