package com.talrira.fsadsdk.advertising.analytics;

/**
 * An analytics service that AdManager reports its page views to.
 */
public interface IAnalyticsProvider {
	void startTracking();
	void stopTracking();
	void trackPageView(String path);
	void setMainEventId(String id);
}
