package com.talrira.fssdk.account;

/**
 * Answers a purchase validation.
 */
public interface IAPValidationListener {
	void onIapSuccess();
	void onIapFailed(String message);
}
