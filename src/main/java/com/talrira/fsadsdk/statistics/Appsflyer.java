/*
 * Wraps the AppsFlyer SDK singleton for one activity. The constructor turns off debug logging and
 * checks the appsflyer_enabled setting; unless tracking is disabled, it registers the conversion
 * listener and starts tracking with the given email. A static disabled flag is shared across
 * instances and never cleared, and trackEvent and trackRevenue return early when it is set. In-app
 * purchase validation registers a listener that forwards results to the caller's
 * IAPValidationListener, then runs the validation on a new thread.
 */
package com.talrira.fsadsdk.statistics;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.talrira.fsadsdk.advertising.ApplicationSettings;
import com.talrira.fssdk.account.IAPValidationListener;

import java.util.HashMap;
import java.util.Map;

public class Appsflyer {

	private Activity mActivity;
	static boolean mDisabled = false;

	public Appsflyer(Activity activity, String email, AppsFlyerConversionListener conversionListener) {

		AppsFlyerLib.getInstance().setDebugLog(false);
		if(ApplicationSettings.getValueInt(activity, "appsflyer_enabled", 1) == 0) {
			setDisabled();
			return;
		}
		// Assigned only when the setting allows tracking, so with appsflyer_enabled at 0 this
		// field stays null.
		mActivity = activity;
		if (mDisabled)
			return;
		AppsFlyerLib.getInstance().registerConversionListener(activity, conversionListener);

		AppsFlyerLib.getInstance().startTracking(activity.getApplication(), email);

	}

	public static void setDebugLog(boolean value) {
		AppsFlyerLib.getInstance().setDebugLog(value);
	}

	public static void setDisabled() {
		mDisabled = true;
	}

	public void setPlayerID(String playerId) {
		AppsFlyerLib.getInstance().setCustomerUserId(playerId);
	}
	
	
	public void trackEvent(String eventName, Map eventData) {
		if (mDisabled)
			return;

		AppsFlyerLib.getInstance().trackEvent(mActivity,eventName,eventData);
	}
	
	
	public void trackRevenue(String currency, float revenue, String contentId)
	{
		if (mDisabled)
			return;


	       // Builds a purchase event whose content type is always category_a, while revenue,
	       // currency and content ID come from the caller.
	       Map<String, Object> eventValue = new HashMap<String, Object>();
	        eventValue.put("af_revenue",revenue);
	        eventValue.put("af_content_type", "category_a");
	        eventValue.put("af_content_id", contentId);
	        eventValue.put("af_currency",currency);
	        AppsFlyerLib.getInstance().trackEvent(mActivity,"af_purchase", eventValue);
	}

	public void validateAndTrackIapPurchase(final String publicKey, final String signature, final String purchaseData,
											final String price, final String currency, final HashMap<String, String> additionalParameters, final IAPValidationListener listener) {

		AppsFlyerInAppPurchaseValidatorListener validationListener = new AppsFlyerInAppPurchaseValidatorListener() {

			public void onValidateInApp() {
				if (listener != null) {
					listener.onIapSuccess();
				}
			}

			@Override
			public void onValidateInAppFailure(String s) {
				if (listener != null) {
					listener.onIapFailed(s);
				}
			}
		};
		AppsFlyerLib.getInstance().registerValidatorListener(mActivity, validationListener);

		// The validation runs on its own thread, and its outcome arrives through the listener
		// registered just above, before the thread starts.
		new Thread(new Runnable() {
			@Override
			public void run() {

				AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(mActivity,
						publicKey,
						signature,
						purchaseData,
						price,
						currency,
						additionalParameters);
			}
		}).start();
	}

}
