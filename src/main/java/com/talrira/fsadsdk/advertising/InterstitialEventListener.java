/*
 * Each load calls onLoad, then receivedAd; allProvidersFailed comes once every provider has failed
 * in a row.
 */
package com.talrira.fsadsdk.advertising;

/**
 * What InterstitialManager tells AdManager.
 */
public interface InterstitialEventListener {
	void onShow();
	void onLoad();
	void onDismiss();
	void interactionWithAd();
	void failedToReceiveAd();
	void receivedAd();
	void allProvidersFailed();
}
