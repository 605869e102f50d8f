// Stand-in for the Millennial Media interstitial.
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MMInterstitial implements MMAd {
	private RequestListener mListener;

	public MMInterstitial(Context context) {}
	public void setApid(String apid) {}
	public void setListener(RequestListener listener) { mListener = listener; }
	public void setMMRequest(MMRequest request) {}

	public void fetch() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (MMSDK.noFill) mListener.requestFailed(this, new MMException("No ad available", 1));
			else mListener.requestCompleted(this);
		});
	}

	/**
	 * Unlike Millennial Media, this shows nothing: launched and closed are reported back to back.
	 */
	public void display() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			mListener.MMAdOverlayLaunched(this);
			mListener.MMAdOverlayClosed(this);
		});
	}
}
