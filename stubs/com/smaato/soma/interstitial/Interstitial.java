// Stand-in for the Smaato interstitial.
package com.smaato.soma.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;
import com.smaato.soma.BannerView;

public class Interstitial {
	private final AdSettings mAdSettings = new AdSettings();
	private InterstitialAdListener mListener;

	public Interstitial(Context context) {}
	public void setInterstitialAdListener(InterstitialAdListener listener) { mListener = listener; }
	public AdSettings getAdSettings() { return mAdSettings; }

	/**
	 * The outcome follows BannerView.noFill.
	 */
	public void asyncLoadNewBanner() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (BannerView.noFill) mListener.onFailedToLoadAd(); else mListener.onReadyToShow();
		});
	}

	/**
	 * Unlike Smaato, this shows nothing, and will-close follows will-show at once.
	 */
	public void show() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			mListener.onWillShow();
			mListener.onWillClose();
		});
	}
}
