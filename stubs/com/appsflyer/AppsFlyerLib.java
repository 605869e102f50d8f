// Stand-in for the AppsFlyer tracker: logs each call and its arguments; purchase validation always refuses.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyerLib";
	private static final AppsFlyerLib sInstance = new AppsFlyerLib();
	private AppsFlyerInAppPurchaseValidatorListener mValidatorListener;

	public static AppsFlyerLib getInstance() { return sInstance; }
	public void setDebugLog(boolean debug) { Log.d(TAG, "setDebugLog " + debug); }
	public void setCustomerUserId(String userId) { Log.d(TAG, "setCustomerUserId " + userId); }

	public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
		Log.d(TAG, "registerConversionListener " + context + " " + listener);
	}

	public void startTracking(Application application, String devKey) {
		Log.d(TAG, "startTracking " + application + " " + devKey);
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.d(TAG, "trackEvent " + context + " " + eventName + " " + eventValues);
	}

	public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
		Log.d(TAG, "registerValidatorListener " + context + " " + listener);
		mValidatorListener = listener;
	}

	public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
			String price, String currency, HashMap<String, String> additionalParameters) {
		Log.d(TAG, "validateAndTrackInAppPurchase " + context + " " + publicKey + " " + signature + " " + purchaseData
				+ " " + price + " " + currency + " " + additionalParameters);
		// Nothing is validated: every call reports failure to the registered listener, whereas
		// AppsFlyer checks the purchase with its servers and can report success.
		if (mValidatorListener != null) mValidatorListener.onValidateInAppFailure("No validation service");
	}
}
