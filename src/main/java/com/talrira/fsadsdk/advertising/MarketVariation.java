package com.talrira.fsadsdk.advertising;

/**
 * The store a build is made for (withMarketVariation): 0 Google Play, 1 Amazon, 2 Samsung, 8 Amazon
 * without the rating prompt. Other values count as Google Play, as in AppRatingDialog.
 */
public class MarketVariation {

	public static String derivePlatformName(int marketVariation) {
		switch (marketVariation) {
		case 1:
		case 8:
			return "amazon";
		case 2:
			return "samsung";
		default:
			return "google";
		}
	}

	/**
	 * A store's own banner network goes first in the default banner priority. The country does not
	 * change the default.
	 */
	public static String getDefaultAdPriority(String defaultPriority, String country, int marketVariation) {
		String platform = derivePlatformName(marketVariation);
		if (platform.equals("google") || ("," + defaultPriority + ",").contains("," + platform + ","))
			return defaultPriority;
		return platform + "," + defaultPriority;
	}
}
