// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignInApi): the Intent that
// opens the sign-in screen, and the result read from the Intent the screen returns.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	/** The screen returns the signed-in account's ID token and email under these extras. */
	public static final String EXTRA_ID_TOKEN = "id_token";
	public static final String EXTRA_EMAIL = "email";
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_SIGN_IN_FAILED = 12500;

	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(ACTION_SIGN_IN);
	}

	/**
	 * Success when the returned Intent holds an ID token; a cancelled screen returns none.
	 */
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
		if (idToken == null) {
			return new GoogleSignInResult(null, new Status(STATUS_SIGN_IN_FAILED));
		}
		return new GoogleSignInResult(new GoogleSignInAccount(idToken, data.getStringExtra(EXTRA_EMAIL)), new Status(STATUS_SUCCESS));
	}
}
