// Stand-in for the InMobi SDK entry point; noFill makes every load of this SDK fail.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {
	public static boolean noFill = false;

	public static void init(Context context, String accountId) {}
}
