// Stand-in for the InMobi banner view.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiBanner extends View {
	private BannerAdListener mListener;

	public interface BannerAdListener {
		void onAdDismissed(InMobiBanner banner);
		void onAdDisplayed(InMobiBanner banner);
		void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);
		void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);
		void onAdLoadSucceeded(InMobiBanner banner);
		void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
		void onUserLeftApplication(InMobiBanner banner);
	}

	public InMobiBanner(Context context, long placementId) { super(context); }
	public void setListener(BannerAdListener listener) { mListener = listener; }
	/**
	 * Refresh settings are ignored, so each load() gives exactly one callback, whereas the SDK's
	 * banner reloads on its own.
	 */
	public void setRefreshInterval(int seconds) {}
	public void setEnableAutoRefresh(boolean enabled) {}

	public void load() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (InMobiSdk.noFill) mListener.onAdLoadFailed(this, new InMobiAdRequestStatus("No fill"));
			else mListener.onAdLoadSucceeded(this);
		});
	}
}
