package com.talrira.fssdk.account;

/**
 * One sign-in service (Facebook, Google) that AccountManager can start a login with.
 */
public interface IAccount {
	void logIn();
}
