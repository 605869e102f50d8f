package com.talrira.fsadsdk.advertising.analytics;

/**
 * How a provider hands on a page path (withAnalyticsProvider lets the game give its own).
 */
public interface ITrackingStrategy {
	void track(String path) throws Exception;
}
