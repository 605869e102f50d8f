// Stand-in for the Facebook SDK's login result (com.facebook.login.LoginResult); only its type is used.
package com.facebook.login;

public class LoginResult {
	LoginResult() {
	}
}
