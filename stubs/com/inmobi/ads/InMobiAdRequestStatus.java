// Stand-in for the InMobi ad request status.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
	private final String mMessage;

	InMobiAdRequestStatus(String message) { mMessage = message; }
	public String getMessage() { return mMessage; }
}
