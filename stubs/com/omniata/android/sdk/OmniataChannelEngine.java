// Stand-in for the Omniata channel callback.
package com.omniata.android.sdk;

import org.json.JSONArray;

public interface OmniataChannelEngine {
	void onError(int httpCode, Exception e);
	void onSuccess(int httpCode, JSONArray response);
}
