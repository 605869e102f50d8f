/*
 * Hears when a cross promotion has finished loading.
 */
package com.talrira.fsadsdk.advertising;

public interface ICrossPromotionListener {
	void onCrossPromotionLoaded();
}
