package com.talrira.fsadsdk.advertising;

/**
 * Lets the game veto or handle the links of the in-house ads and cross promotions.
 */
public interface LinkListener {
	boolean canShowAdWithLink(String url);
	/**
	 * @return true if the game handled the click, so no browser or store is opened
	 */
	boolean clickAdWithLink(String url);
}
