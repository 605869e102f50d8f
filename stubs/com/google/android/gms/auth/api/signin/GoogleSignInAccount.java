// Stand-in for Google sign-in's account (com.google.android.gms.auth.api.signin.GoogleSignInAccount).
package com.google.android.gms.auth.api.signin;

/**
 * Holds only the ID token and the email.
 */
public class GoogleSignInAccount {
	private final String mIdToken;
	private final String mEmail;

	GoogleSignInAccount(String idToken, String email) {
		mIdToken = idToken;
		mEmail = email;
	}

	public String getIdToken() {
		return mIdToken;
	}

	public String getEmail() {
		return mEmail;
	}
}
