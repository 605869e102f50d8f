// Stand-in for the Google Mobile Ads banner sizes.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(), FULL_BANNER = new AdSize(), LEADERBOARD = new AdSize(),
			MEDIUM_RECTANGLE = new AdSize();
}
