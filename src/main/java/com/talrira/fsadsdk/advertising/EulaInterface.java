package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * The EULA page's bridge ("Android" in assets/index.html) to its EulaWindow. The activity is not
 * needed: EulaWindow moves its own work to the UI thread.
 */
public class EulaInterface {
	private EulaWindow mEulaWindow;

	public EulaInterface(Activity activity, EulaWindow eulaWindow) {
		mEulaWindow = eulaWindow;
	}

	@JavascriptInterface
	public void acceptButton() {
		mEulaWindow.onEulaAccepted();
	}

	@JavascriptInterface
	public void cancelButton() {
		mEulaWindow.onEulaCanceled();
	}
}
