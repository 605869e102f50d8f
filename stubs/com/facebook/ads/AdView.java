// Stand-in for the Facebook Audience Network banner view; noFill makes every load of this SDK fail.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
	public static boolean noFill = false;
	private AdListener mListener;

	public AdView(Context context, String placementId, AdSize size) { super(context); }
	public void setAdListener(AdListener listener) { mListener = listener; }
	public void disableAutoRefresh() {}
	public void destroy() {}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (noFill) mListener.onError(this, new AdError()); else mListener.onAdLoaded(this);
		});
	}
}
