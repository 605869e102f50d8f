// Stand-in for the Smaato banner view; noFill makes every load of this SDK fail.
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.exception.AdReceiveFailed;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends BaseView {
	public static boolean noFill = false;
	private final Handler mAnimatorHandler = new Handler(Looper.getMainLooper());
	private final AdSettings mAdSettings = new AdSettings();
	private final List<AdListenerInterface> mListeners = new ArrayList<AdListenerInterface>();

	public BannerView(Context context) { super(context); }
	/**
	 * The reload setting is ignored, so no banner ever reloads by itself, unlike Smaato's.
	 */
	public void setAutoReloadEnabled(boolean enabled) {}
	public Handler getBannerAnimatorHandler() { return mAnimatorHandler; }
	public AdSettings getAdSettings() { return mAdSettings; }
	public void setScalingEnabled(boolean enabled) {}
	public void addAdListener(AdListenerInterface listener) { mListeners.add(listener); }
	public void setBannerStateListener(BannerStateListener listener) {}

	/**
	 * Unlike Smaato, this downloads nothing: each listener gets a banner whose status and error
	 * come only from noFill.
	 */
	public void asyncLoadNewBanner() {
		new Handler(Looper.getMainLooper()).post(() -> {
			ReceivedBannerInterface banner = new ReceivedBannerInterface() {
				public BannerStatus getStatus() { return noFill ? BannerStatus.ERROR : BannerStatus.SUCCESS; }
				public String getErrorCode() { return noFill ? "NO_AD_AVAILABLE" : ""; }
				public String getErrorMessage() { return noFill ? "No ad available" : ""; }
			};
			try {
				for (AdListenerInterface listener : mListeners) listener.onReceiveAd(null, banner);
			} catch (AdReceiveFailed e) {
			}
		});
	}
}
