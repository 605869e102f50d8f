/*
 * Keeps the signed-in state for Talrira, Facebook and Google accounts in memory, mirrored into the
 * settings store through Utils. The constructor loads every field from settings. The Talrira and
 * Facebook setters and the logged-in flag setters write the settings first and then the field, so
 * the in-memory copy and the store agree. Logged-in flags are stored as the strings "1" or "0" and
 * read back as integers.
 */
package com.talrira.fssdk.account;

import android.app.Activity;

public class LoginData {

	private String mEmail;
	private String mToken;
	private String mBid;
	private String mGlobalGuid;
	private String mFacebookToken;
	private String mGoogleIDToken;
	private String mGoogleServerAuthCode;

    private boolean mLoggedInTalrira;
    private boolean mLoggedInFacebook;
    private boolean mLoggedInGoogle;

	/**
	 * Context used for every settings read and write, so it has to stay usable for as long as this
	 * object is.
	 */
	private Activity mActivity;
	
	public LoginData(Activity a) {
		mActivity = a;
		readLoginData();
	}
	
	/**
	 * Empties one account's stored fields and lowers its logged-in flag; any other AccountID
	 * value, or null, changes nothing.
	 */
	public void clearLoginData(AccountManager.AccountID account) {
        if (account == AccountManager.AccountID.TALRIRA) {
    		Utils.setValue(mActivity, "bid", "");
    		Utils.setValue(mActivity, "token", "");
    		Utils.setValue(mActivity, "global_guid", "");
    		Utils.setValue(mActivity, "email", "");
    		mBid = "";
    		mToken = "";
    		mGlobalGuid = "";
    		mEmail = "";
            setLoggedInTalrira(false);
        }
        else if (account == AccountManager.AccountID.FACEBOOK) {
    		Utils.setValue(mActivity, "fbtoken", "");
    		mFacebookToken = "";
            setLoggedInFacebook(false);
        }
        else if (account == AccountManager.AccountID.GOOGLE) {
            // The Google tokens are cleared only in memory here; the flag is still written to
            // settings through setLoggedInGoogle.
            mGoogleIDToken = "";
            mGoogleServerAuthCode = "";
            setLoggedInGoogle(false);
        }
		
	}
	
	public String getBid() {
		return mBid;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getFacebookToken() {
		return mFacebookToken;
	}
	
	public String getGlobalGuid() {
		return mGlobalGuid;
	}
	
	public boolean getLoggedInFacebook() {
		return mLoggedInFacebook;
	}
	
	public boolean getLoggedInTalrira() {
		return mLoggedInTalrira;
	}
	
	public String getToken() {
		return mToken;
	}
	
	/**
	 * A missing key yields "" for strings. For flags, a missing or non-numeric value falls back to
	 * 0, which is false, and any nonzero stored number counts as logged in.
	 */
	public void readLoginData() {
		AccountManager.log("activity " + mActivity);
		mEmail = Utils.getValueString(mActivity, "email", "");
		mToken = Utils.getValueString(mActivity, "token", "");
		mBid = Utils.getValueString(mActivity, "bid", "");
		mGlobalGuid = Utils.getValueString(mActivity, "global_guid", "");
		mFacebookToken = Utils.getValueString(mActivity, "fbtoken", "");
		mGoogleIDToken = Utils.getValueString(mActivity, "googleidtoken", "");
		mGoogleServerAuthCode = Utils.getValueString(mActivity, "googleserverauthcode", "");

		mLoggedInFacebook = Utils.getValueInt(mActivity, "logged_in_facebook", 0) != 0;
		mLoggedInTalrira = Utils.getValueInt(mActivity, "logged_in_talrira", 0) != 0;
		mLoggedInGoogle = Utils.getValueInt(mActivity, "logged_in_google", 0) != 0;
		
		AccountManager.log("Login data read " + mEmail + " \n" + 
									mBid + " \n" + 
									mGlobalGuid);
	}
	
	public void setBid(String bid) {
		Utils.setValue(mActivity, "bid", bid);
		mBid = bid;
	}
	
	public void setEmail(String email) {
		Utils.setValue(mActivity, "email", email);
		mEmail = email;
	}
	
	public void setFacebookToken(String token) {
		Utils.setValue(mActivity, "fbtoken", token);
		mFacebookToken = token;
	}
	
	public void setGlobalGuid(String guid) {
		Utils.setValue(mActivity, "global_guid", guid);
		mGlobalGuid = guid;
	}
	
	/**
	 * Unlike the Talrira and Facebook setters, this keeps the value only in memory and writes
	 * nothing to settings; readLoginData replaces it with whatever is stored under googleidtoken.
	 */
	public void setGoogleIDToken(String idToken) {
		mGoogleIDToken = idToken;
	}
	
	public void setGoogleServerAuthCode(String authCode) {
		mGoogleServerAuthCode = authCode;
	}
	
	public void setLoggedInFacebook(boolean loggedIn) {
		// Example: true stores "1", which readLoginData parses to 1 and turns back into true.
		Utils.setValue(mActivity, "logged_in_facebook", loggedIn == true ? "1" : "0");
		mLoggedInFacebook = loggedIn;
	}
	
	public void setLoggedInTalrira(boolean loggedIn) {
		Utils.setValue(mActivity, "logged_in_talrira", loggedIn == true ? "1" : "0");
		mLoggedInTalrira = loggedIn;
	}

    public void setLoggedInGoogle(boolean loggedIn) {
        Utils.setValue(mActivity, "logged_in_google", loggedIn == true ? "1" : "0");
        mLoggedInGoogle = loggedIn;
    }

	public void setToken(String token) {
		Utils.setValue(mActivity, "token", token);
		mToken = token;
	}

	public String getGoogleIDToken() {
		return mGoogleIDToken;
	}

    public String getGoogleServerAuthCode() { return mGoogleServerAuthCode; }

    public boolean getLoggedInGoogle() { return mLoggedInGoogle; }
}
