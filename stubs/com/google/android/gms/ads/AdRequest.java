// Stand-in for the Google Mobile Ads ad request; noFill makes every load of this SDK fail.
package com.google.android.gms.ads;

public class AdRequest {
	public static boolean noFill = false;

	public static class Builder {
		public Builder addTestDevice(String deviceId) { return this; }
		public AdRequest build() { return new AdRequest(); }
	}
}
