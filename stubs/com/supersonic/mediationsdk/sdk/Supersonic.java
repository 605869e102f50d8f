// Stand-in for the Supersonic mediation agent.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

import com.supersonic.mediationsdk.logger.LogListener;

public interface Supersonic {
	void setRewardedVideoListener(RewardedVideoListener listener);
	void setLogListener(LogListener listener);
	void initRewardedVideo(Activity activity, String appKey, String userId);
	void showRewardedVideo();
	void onPause(Activity activity);
	void onResume(Activity activity);
}
