// Stand-in for the AppsFlyer purchase-validation listener.
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
	void onValidateInApp();
	void onValidateInAppFailure(String error);
}
