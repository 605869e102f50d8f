// Stand-in for the Amazon Mobile Ads ad error.
package com.amazon.device.ads;

public interface AdError {
	int getCode();
	String getMessage();
}
