// Stand-in for the Samsung AdHub listener.
package com.sec.android.ad;

public interface AdNotificationListener {
	void onAdReceived(AdHubView view);
	void onAdFailed(AdHubView view, Exception exception);
}
