// Stand-in for the AdColony video-for-virtual-currency ad.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyV4VCAd {
	public AdColonyV4VCAd(String zoneId) {}

	/**
	 * Unlike AdColony, this plays no video and just reports a successful reward to each reward
	 * listener.
	 */
	public void show() {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (AdColonyV4VCListener listener : AdColony.sRewardListeners)
				listener.onAdColonyV4VCReward(new AdColonyV4VCReward(true));
		});
	}
}
