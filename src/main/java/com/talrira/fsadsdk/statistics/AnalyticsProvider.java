/*
 * Each subclass maps one analytics service onto these calls; initialize receives the user id and
 * keys, and each boolean reports whether the service took the call.
 */
package com.talrira.fsadsdk.statistics;

import android.content.Context;

import org.json.JSONObject;

/**
 * An analytics service behind AnalyticsManager. Each call returns whether the service took it.
 */
public abstract class AnalyticsProvider {
	public abstract boolean initialize(Context context, String userId, String secretKey, String apiKey);
	public abstract boolean disablePushNotifications();
	public abstract boolean enablePushNotifications(String projectNumber);
	/**
	 * Returns nothing; the channel's data goes to channelListener instead.
	 */
	public abstract void getChannelData(IChannelListener channelListener, int channelId);
	public abstract boolean setApiKey(String apiKey);
	public abstract boolean setUserID(String userId);
	public abstract boolean trackAdvertiserID();
	public abstract boolean trackEvent(String eventName);
	public abstract boolean trackEvent(String eventName, JSONObject eventParams);
	public abstract boolean trackLoadEvent();
	/**
	 * The amount is a double in the given currency; the params overload adds event fields.
	 */
	public abstract boolean trackRevenue(double amount, String currency);
	public abstract boolean trackRevenue(double amount, String currency, JSONObject eventParams);
}
