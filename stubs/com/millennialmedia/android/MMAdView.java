// Stand-in for the Millennial Media banner view.
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MMAdView extends View implements MMAd {
	private RequestListener mListener;

	public MMAdView(Context context) { super(context); }
	public void setApid(String apid) {}
	public void setListener(RequestListener listener) { mListener = listener; }
	public void setWidth(int width) {}
	public void setHeight(int height) {}
	public void setMMRequest(MMRequest request) {}

	/**
	 * Unlike Millennial Media, this fetches nothing, and the result comes only from MMSDK.noFill.
	 */
	public void getAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (MMSDK.noFill) mListener.requestFailed(this, new MMException("No ad available", 1));
			else mListener.requestCompleted(this);
		});
	}
}
