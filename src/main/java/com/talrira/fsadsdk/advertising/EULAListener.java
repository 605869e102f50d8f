/*
 * Hears whether the player accepted or cancelled the EULA.
 */
package com.talrira.fsadsdk.advertising;

public interface EULAListener {
	void onEULAAccepted();
	void onEULACanceled();
}
