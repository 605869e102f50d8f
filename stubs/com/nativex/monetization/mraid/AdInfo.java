// Stand-in for the NativeX ad info.
package com.nativex.monetization.mraid;

public class AdInfo {}
