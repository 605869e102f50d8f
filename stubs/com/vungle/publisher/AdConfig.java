// Stand-in for the Vungle ad config.
package com.vungle.publisher;

public class AdConfig {
	public void setSoundEnabled(boolean enabled) {}
	public void setOrientation(Orientation orientation) {}
}
