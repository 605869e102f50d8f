// Stand-in for the Facebook Audience Network interstitial.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private InterstitialAdListener mListener;

	public InterstitialAd(Context context, String placementId) {}
	public void setAdListener(InterstitialAdListener listener) { mListener = listener; }

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (AdView.noFill) mListener.onError(this, new AdError()); else mListener.onAdLoaded(this);
		});
	}

	/**
	 * Displayed and dismissed fire together; in the SDK, dismissal waits for the user.
	 */
	public void show() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			mListener.onInterstitialDisplayed(this);
			mListener.onInterstitialDismissed(this);
		});
	}
}
