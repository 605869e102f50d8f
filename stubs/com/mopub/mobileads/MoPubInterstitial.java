// Stand-in for the MoPub interstitial.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	private InterstitialAdListener mListener;

	public interface InterstitialAdListener {
		void onInterstitialClicked(MoPubInterstitial interstitial);
		void onInterstitialDismissed(MoPubInterstitial interstitial);
		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		void onInterstitialLoaded(MoPubInterstitial interstitial);
		void onInterstitialShown(MoPubInterstitial interstitial);
	}

	public MoPubInterstitial(Activity activity, String adUnitId) {}
	public void setInterstitialAdListener(InterstitialAdListener listener) { mListener = listener; }

	/**
	 * Unlike MoPub, this requests nothing, and the outcome follows MoPubView.noFill, the banner's
	 * flag.
	 */
	public void load() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (MoPubView.noFill) mListener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
			else mListener.onInterstitialLoaded(this);
		});
	}

	/**
	 * No ad is shown, and dismissal follows at once.
	 */
	public void show() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			mListener.onInterstitialShown(this);
			mListener.onInterstitialDismissed(this);
		});
	}
}
