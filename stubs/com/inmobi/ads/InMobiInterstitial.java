// Stand-in for the InMobi interstitial.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiInterstitial {
	private final InterstitialAdListener mListener;
	private boolean mReady;

	public interface InterstitialAdListener {
		void onAdDismissed(InMobiInterstitial ad);
		void onAdDisplayed(InMobiInterstitial ad);
		void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);
		void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);
		void onAdLoadSucceeded(InMobiInterstitial ad);
		void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);
		void onUserLeftApplication(InMobiInterstitial ad);
	}

	public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
		mListener = listener;
	}

	public boolean isReady() { return mReady; }

	public void load() {
		new Handler(Looper.getMainLooper()).post(() -> {
			mReady = !InMobiSdk.noFill;
			if (mReady) mListener.onAdLoadSucceeded(this);
			else mListener.onAdLoadFailed(this, new InMobiAdRequestStatus("No fill"));
		});
	}

	/**
	 * Fires displayed and dismissed together even when not ready; the SDK shows the ad and
	 * dismisses it when the user closes it.
	 */
	public void show() {
		mReady = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			mListener.onAdDisplayed(this);
			mListener.onAdDismissed(this);
		});
	}
}
