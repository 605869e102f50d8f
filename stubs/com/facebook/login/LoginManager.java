// Stand-in for the Facebook SDK's login (com.facebook.login.LoginManager): opens the login screen for
// a result; the screen's answer (token and user) becomes the current access token and a LoginResult.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final int REQUEST_CODE = 0xface;
	/** The login screen answers RESULT_OK with this token and the user's "id", "name", "email" and "friends" (ids). */
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	private static LoginManager sInstance;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManager.ResultCallback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
				if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else if (resultCode != Activity.RESULT_OK || token == null) {
					callback.onError(new FacebookException("login failed, result " + resultCode));
				} else {
					AccessToken.setCurrentAccessToken(new AccessToken(token, data.getExtras()));
					callback.onSuccess(new LoginResult());
				}
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
