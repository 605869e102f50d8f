// Stand-in for the Millennial Media exception.
package com.millennialmedia.android;

public class MMException extends Exception {
	private final int mCode;

	MMException(String message, int code) {
		super(message);
		mCode = code;
	}

	public int getCode() { return mCode; }
}
