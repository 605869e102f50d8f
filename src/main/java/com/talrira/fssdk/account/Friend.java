/*
 * Immutable value holder for one friend's ID, name and email, set once by the constructor and only
 * read afterwards.
 */
package com.talrira.fssdk.account;

public class Friend {
	private String mID;
	private String mName;
	private String mEmail;
	
	public Friend(String id, String name, String email) {
		mID = id;
		mName = name;
		mEmail = email;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getID() {
		return mID;
	}
	
	public String getName() {
		return mName;
	}
}
