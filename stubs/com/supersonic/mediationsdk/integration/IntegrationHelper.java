// Stand-in for the Supersonic integration check.
package com.supersonic.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {
	public static void validateIntegration(Activity activity) {}
}
