package com.talrira.fsadsdk.statistics;

import org.json.JSONArray;

/**
 * Receives the messages of an analytics channel (AnalyticsManager.getChannelData).
 */
public interface IChannelListener {
	void onMessageReadFailed();
	void onMessageReceived(JSONArray messages);
}
