// Stand-in for the Samsung AdHub banner view; noFill makes every load of this SDK fail.
package com.sec.android.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sec.android.ad.info.AdSize;

public class AdHubView extends View {
	public static boolean noFill = false;
	private AdNotificationListener mListener;

	public AdHubView(Context context) { super(context); }
	public void init(Context context, String inventoryId, AdSize size) {}
	public void setListener(AdNotificationListener listener) { mListener = listener; }

	/**
	 * Unlike Samsung AdHub, this requests nothing, and the inventory id and size given to init are
	 * ignored.
	 */
	public void startAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (noFill) mListener.onAdFailed(this, new Exception("No ad available")); else mListener.onAdReceived(this);
		});
	}
}
