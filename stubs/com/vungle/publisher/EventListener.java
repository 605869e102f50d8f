// Stand-in for the Vungle event listener.
package com.vungle.publisher;

public interface EventListener {
	void onAdEnd(boolean wasCallToActionClicked);
	void onAdStart();
	void onAdUnavailable(String reason);
	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
	void onAdPlayableChanged(boolean isAdPlayable);
}
