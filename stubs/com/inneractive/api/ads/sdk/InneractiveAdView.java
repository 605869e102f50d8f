// Stand-in for the Inneractive banner view.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InneractiveAdView extends View {
	private InneractiveBannerAdListener mListener;

	public enum AdType { Banner }

	public interface InneractiveBannerAdListener {
		void inneractiveAdWillOpenExternalApp(InneractiveAdView adView);
		void inneractiveBannerClicked(InneractiveAdView adView);
		void inneractiveBannerCollapsed(InneractiveAdView adView);
		void inneractiveBannerExpanded(InneractiveAdView adView);
		void inneractiveBannerFailed(InneractiveAdView adView, InneractiveErrorCode errorCode);
		void inneractiveBannerLoaded(InneractiveAdView adView);
		void inneractiveBannerResized(InneractiveAdView adView);
		void inneractiveDefaultBannerLoaded(InneractiveAdView adView);
		void inneractiveInternalBrowserDismissed(InneractiveAdView adView);
	}

	public InneractiveAdView(Context context, String appId, AdType adType) { super(context); }
	public void setMediationName(InneractiveMediationName name) {}
	/**
	 * The mediation name and refresh interval are ignored, so each loadAd() gives one loaded or
	 * failed callback; the SDK refreshes the banner on that interval.
	 */
	public void setRefreshInterval(int seconds) {}
	public void setBannerAdListener(InneractiveBannerAdListener listener) { mListener = listener; }

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (InneractiveAdManager.noFill) mListener.inneractiveBannerFailed(this, InneractiveErrorCode.NO_FILL);
			else mListener.inneractiveBannerLoaded(this);
		});
	}
}
