// Stand-in for the Facebook SDK's token tracker (com.facebook.AccessTokenTracker): tracks from
// construction on and is told of every change of the current access token.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
	static final List<AccessTokenTracker> sTrackers = new CopyOnWriteArrayList<AccessTokenTracker>();

	public AccessTokenTracker() {
		sTrackers.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
