// Stand-in for the Inneractive interstitial.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InneractiveInterstitialView {
	private InneractiveInterstitialAdListener mListener;

	public interface InneractiveInterstitialAdListener {
		void inneractiveAdWillOpenExternalApp(InneractiveAdView view);
		void inneractiveDefaultInterstitialLoaded(InneractiveInterstitialView view);
		void inneractiveInternalBrowserDismissed(InneractiveAdView view);
		void inneractiveInterstitialClicked(InneractiveInterstitialView view);
		void inneractiveInterstitialDismissed(InneractiveInterstitialView view);
		void inneractiveInterstitialFailed(InneractiveInterstitialView view, InneractiveErrorCode errorCode);
		void inneractiveInterstitialLoaded(InneractiveInterstitialView view);
		void inneractiveInterstitialShown(InneractiveInterstitialView view);
		void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView view);
	}

	public InneractiveInterstitialView(Context context, String appId) {}
	public void setInterstitialAdListener(InneractiveInterstitialAdListener listener) { mListener = listener; }

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (InneractiveAdManager.noFill) mListener.inneractiveInterstitialFailed(this, InneractiveErrorCode.NO_FILL);
			else mListener.inneractiveInterstitialLoaded(this);
		});
	}

	/**
	 * Fires shown and then dismissed together, showing nothing and not checking that a load
	 * succeeded; in the SDK, dismissal comes when the user closes the ad.
	 */
	public void showAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			mListener.inneractiveInterstitialShown(this);
			mListener.inneractiveInterstitialDismissed(this);
		});
	}
}
