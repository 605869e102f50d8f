package com.talrira.fsadsdk.advertising.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * A hit whose answer nobody reads; it runs on a thread of its own, as callers are on the UI
	 * thread.
	 */
	public static void callUrl(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					sendJsonRequest(url);
				} catch (Exception e) {
					AdUtils.log("Could not call " + url + ": " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Blocking GET; returns the answer's body.
	 */
	public static String sendJsonRequest(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				body.append(line).append('\n');
			return body.toString();
		} finally {
			connection.disconnect();
		}
	}
}
