// Stand-in for Google sign-in's result (com.google.android.gms.auth.api.signin.GoogleSignInResult).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
	private final GoogleSignInAccount mAccount;
	private final Status mStatus;

	GoogleSignInResult(GoogleSignInAccount account, Status status) {
		mAccount = account;
		mStatus = status;
	}

	/**
	 * Tests the account, not the status as the SDK does.
	 */
	public boolean isSuccess() {
		return mAccount != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return mAccount;
	}

	public Status getStatus() {
		return mStatus;
	}
}
