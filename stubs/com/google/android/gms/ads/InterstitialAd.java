// Stand-in for the Google Mobile Ads interstitial.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private AdListener mListener;

	public InterstitialAd(Context context) {}
	public void setAdUnitId(String adUnitId) {}
	public void setAdListener(AdListener listener) { mListener = listener; }

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (AdRequest.noFill) mListener.onAdFailedToLoad(3); else mListener.onAdLoaded();
		});
	}

	/**
	 * Opened and closed fire together; in the SDK, closing waits for the user.
	 */
	public void show() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			mListener.onAdOpened();
			mListener.onAdClosed();
		});
	}
}
