// Stand-in for the Supersonic SDK; noFill makes its rewarded video unavailable.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.mediationsdk.logger.LogListener;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

public class SupersonicFactory {
	public static boolean noFill = false;
	private static final Supersonic sInstance = new Supersonic() {
		private RewardedVideoListener mListener;

		public void setRewardedVideoListener(RewardedVideoListener listener) { mListener = listener; }
		public void setLogListener(LogListener listener) {}
		public void onPause(Activity activity) {}
		public void onResume(Activity activity) {}

		// Unlike Supersonic, this contacts no server, and init always reports success.
		public void initRewardedVideo(Activity activity, String appKey, String userId) {
			new Handler(Looper.getMainLooper()).post(() -> {
				mListener.onRewardedVideoInitSuccess();
				mListener.onVideoAvailabilityChanged(!noFill);
			});
		}

		// Nothing is played: the whole video sequence fires at once.
		public void showRewardedVideo() {
			new Handler(Looper.getMainLooper()).post(() -> {
				if (noFill) {
					mListener.onRewardedVideoShowFail(new SupersonicError());
					return;
				}
				mListener.onRewardedVideoAdOpened();
				mListener.onVideoStart();
				mListener.onVideoEnd();
				mListener.onRewardedVideoAdRewarded(new Placement());
				mListener.onRewardedVideoAdClosed();
			});
		}
	};

	public static Supersonic getInstance() { return sInstance; }
}
