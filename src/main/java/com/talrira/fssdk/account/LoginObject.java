package com.talrira.fssdk.account;

/**
 * Payload of the login message. The token is the Facebook access token, or the Google ID token
 * when GoogleAccount sends it.
 */
public class LoginObject {
	String mToken;
	String mEmail;
	
	public LoginObject(String token, String email) {
		mEmail = email;
		mToken = token;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getToken() {
		return mToken;
	}
}
