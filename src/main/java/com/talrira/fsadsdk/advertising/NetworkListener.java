package com.talrira.fsadsdk.advertising;

/**
 * Hears from AdManager when the connection comes or goes.
 */
public interface NetworkListener {
	void onConnectivityChanged(boolean connected);
}
