// Stand-in for the Amazon Mobile Ads ad properties.
package com.amazon.device.ads;

public class AdProperties {}
