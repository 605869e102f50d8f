// Stand-in for the NativeX ad event listener.
package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.mraid.AdInfo;

public interface OnAdEventV2 {
	void onEvent(AdEvent event, AdInfo ad, String message);
}
