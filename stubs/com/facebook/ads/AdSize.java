// Stand-in for the Facebook Audience Network banner sizes.
package com.facebook.ads;

public class AdSize {
	public static final AdSize BANNER_HEIGHT_50 = new AdSize(), BANNER_HEIGHT_90 = new AdSize();
}
