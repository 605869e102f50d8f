// Stand-in for the Amazon Mobile Ads banner layout; no listener is ever set on it, so loads report nothing.
package com.amazon.device.ads;

import android.app.Activity;
import android.view.View;

public class AdLayout extends View implements Ad {
	public AdLayout(Activity activity) { super(activity); }
	public void destroy() {}
	public void loadAd(AdTargetingOptions options) {}
}
