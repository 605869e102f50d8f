// Stand-in for the Amazon Mobile Ads banner layout; every load fills, reported to its listener.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View implements Ad {
	private AdListener mListener;

	public AdLayout(Activity activity) { super(activity); }
	public void setListener(AdListener listener) { mListener = listener; }
	public void destroy() { mListener = null; }

	public void loadAd(AdTargetingOptions options) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener != null) mListener.onAdLoaded(this, new AdProperties());
		});
	}
}
