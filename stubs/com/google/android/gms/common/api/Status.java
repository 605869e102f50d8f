// Stand-in for Google Play services' call status (com.google.android.gms.common.api.Status).
package com.google.android.gms.common.api;

public final class Status {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + "}";
	}
}
