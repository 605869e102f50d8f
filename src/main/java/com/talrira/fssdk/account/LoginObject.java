package com.talrira.fssdk.account;

/**
 * Payload of the login message. GoogleAccount stores its ID token in mFbToken, so the token is not
 * Facebook-only.
 */
public class LoginObject {
	String mFbToken;
	String mEmail;
	
	public LoginObject(String token, String email) {
		mEmail = email;
		mFbToken = token;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getToken() {
		return mFbToken;
	}
}
