// Stand-in for the MobFox banner view, which loads once built; noFill makes every load of this SDK fail.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;

public class AdView extends View {
	public static boolean noFill = false;
	private AdListener mListener;

	public AdView(Context context, String requestUrl, String publisherId, boolean location, boolean animation) {
		super(context);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) return;
			if (noFill) mListener.noAdFound(); else mListener.adLoadSucceeded(new Ad());
		});
	}

	public void setAdspaceWidth(int width) {}
	public void setAdspaceHeight(int height) {}
	public void setAdListener(AdListener listener) { mListener = listener; }
	public void pause() {}
	public void resume() {}
}
