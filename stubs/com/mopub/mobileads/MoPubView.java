// Stand-in for the MoPub banner view; noFill makes every load of this SDK fail.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoPubView extends View {
	public static boolean noFill = false;
	private BannerAdListener mListener;

	public interface BannerAdListener {
		void onBannerClicked(MoPubView view);
		void onBannerCollapsed(MoPubView view);
		void onBannerExpanded(MoPubView view);
		void onBannerFailed(MoPubView view, MoPubErrorCode errorCode);
		void onBannerLoaded(MoPubView view);
	}

	public MoPubView(Context context) { super(context); }
	public void setAutorefreshEnabled(boolean enabled) {}
	public void destroy() {}
	public void setAdUnitId(String adUnitId) {}
	public void setBannerAdListener(BannerAdListener listener) { mListener = listener; }

	/**
	 * Unlike MoPub, this requests nothing and ignores the ad unit id.
	 */
	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (noFill) mListener.onBannerFailed(this, MoPubErrorCode.NO_FILL); else mListener.onBannerLoaded(this);
		});
	}
}
