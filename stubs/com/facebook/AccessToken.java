// Stand-in for the Facebook SDK's access token (com.facebook.AccessToken): the signed-in user's token
// and that user's profile, which the Graph /me request answers from.
package com.facebook;

import android.os.Bundle;

public class AccessToken {
	private static AccessToken sCurrentAccessToken;

	private final String mToken;
	/** The user the token stands for: "id", "name", "email" and the friends' ids under "friends". */
	final Bundle mUser;

	public AccessToken(String token, Bundle user) {
		mToken = token;
		mUser = user;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrentAccessToken;
	}

	/**
	 * Tells every AccessTokenTracker of the change.
	 */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		AccessToken old;
		synchronized (AccessToken.class) {
			old = sCurrentAccessToken;
			sCurrentAccessToken = accessToken;
		}
		for (AccessTokenTracker tracker : AccessTokenTracker.sTrackers) {
			tracker.onCurrentAccessTokenChanged(old, accessToken);
		}
	}

	public String getToken() {
		return mToken;
	}

	/** Whether the login's "expires" extra (milliseconds since the epoch), if it gave one, has passed. */
	public boolean isExpired() {
		return mUser != null && mUser.getLong("expires", Long.MAX_VALUE) < System.currentTimeMillis();
	}
}
