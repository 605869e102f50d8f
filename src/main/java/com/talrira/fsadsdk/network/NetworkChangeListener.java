package com.talrira.fsadsdk.network;

/**
 * Hears from NetworkMonitor when the connection comes or goes.
 */
public interface NetworkChangeListener {
	void onConnectivityChanged(boolean connected);
}
