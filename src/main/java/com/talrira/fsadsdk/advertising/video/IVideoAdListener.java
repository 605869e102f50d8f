package com.talrira.fsadsdk.advertising.video;

/**
 * How a video ad ended: watched to the end (the reward is earned), failed, or cancelled.
 */
public interface IVideoAdListener {
	void onAdViewed();
	void onAdFailed();
	void onAdCancelled();
}
