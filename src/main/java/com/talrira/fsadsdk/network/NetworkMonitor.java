/*
 * Tracks device connectivity from broadcasts. Each received intent re-reads the active network and
 * stores the result in static state, which hasConnection reads and the single static listener is
 * told about.
 */
package com.talrira.fsadsdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class NetworkMonitor extends BroadcastReceiver {

	public static NetworkChangeListener listener;
	/**
	 * Stays false until the first broadcast arrives, so hasConnection reports no connection before
	 * then.
	 */
	public static boolean isConnected = false;
	
	public static boolean hasConnection() {
		return isConnected;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		AdUtils.log("Received...");
		
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		isConnected = activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();

		AdUtils.log("Connected = " + isConnected);

		if (listener != null) {
			listener.onConnectivityChanged(isConnected);
		}
	}

}
