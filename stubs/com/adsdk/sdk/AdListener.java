// Stand-in for the MobFox ad listener.
package com.adsdk.sdk;

public interface AdListener {
	void adClicked();
	void adClosed(Ad ad, boolean completed);
	void adLoadSucceeded(Ad ad);
	void adShown(Ad ad, boolean succeeded);
	void noAdFound();
}
