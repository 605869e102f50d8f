// Stand-in for the Amazon Mobile Ads registration.
package com.amazon.device.ads;

public class AdRegistration {
	public static void setAppKey(String appKey) {}
	public static void enableLogging(boolean enabled) {}
	public static void enableTesting(boolean enabled) {}
}
