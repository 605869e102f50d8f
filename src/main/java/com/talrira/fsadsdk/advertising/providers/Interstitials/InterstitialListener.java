package com.talrira.fsadsdk.advertising.providers.Interstitials;

/**
 * The game's listener for one interstitial provider.
 */
public interface InterstitialListener {
	void onInterstitialLoaded();
	void onInterstitialShow();
	void onInterstitialDismiss();
	void onInterstitialInteract();
	void onInterstitialFailed();
}
