// Stand-in for the Millennial Media SDK entry point; noFill makes every load of this SDK fail.
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {
	public static boolean noFill = false;

	public static void initialize(Context context) {}
	public static int getDefaultAdId() { return 1; }
}
