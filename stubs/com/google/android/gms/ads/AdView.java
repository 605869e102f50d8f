// Stand-in for the Google Mobile Ads banner view.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdListener mListener;

	public AdView(Context context) { super(context); }
	public void setAdUnitId(String adUnitId) {}
	public void setAdListener(AdListener listener) { mListener = listener; }
	public void setAdSize(AdSize size) {}
	public void destroy() {}
	public void pause() {}
	public void resume() {}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			// 3 is AdRequest.ERROR_CODE_NO_FILL in the SDK; the request itself is ignored.
			if (AdRequest.noFill) mListener.onAdFailedToLoad(3); else mListener.onAdLoaded();
		});
	}
}
