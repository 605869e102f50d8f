// Stand-in for Facebook App Events (com.facebook.appevents.AppEventsLogger): every event it is given
// goes to the log under the tag "AppEventsLogger", as there is no Facebook here.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context) {
		Log.i(TAG, "activateApp " + context.getPackageName());
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		Log.i(TAG, eventName);
	}

	public void logEvent(String eventName, double valueToSum) {
		Log.i(TAG, eventName + " " + valueToSum);
	}

	public void logEvent(String eventName, Bundle parameters) {
		Log.i(TAG, eventName + " " + parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		Log.i(TAG, "purchase " + purchaseAmount + " " + currency.getCurrencyCode());
	}
}
