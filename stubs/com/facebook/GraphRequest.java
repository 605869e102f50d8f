// Stand-in for the Facebook SDK's Graph request (com.facebook.GraphRequest): /me answers, on the main
// thread, the asked-for fields of the user the access token stands for (no token, no answer).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the /me answer from the access token's own user Bundle rather than calling the Graph API;
 * a null token yields a null object, not an error.
 */
public class GraphRequest {
	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me = null;
				try {
					me = mAccessToken == null ? null : me();
				} catch (JSONException e) {
					me = null;
				}
				mCallback.onCompleted(me, new GraphResponse(me));
			}
		});
	}

	private JSONObject me() throws JSONException {
		Bundle user = mAccessToken.mUser;
		JSONObject me = new JSONObject();
		for (String field : mParameters.getString("fields", "id,name").split(",")) {
			if (field.equals("friends")) {
				JSONArray data = new JSONArray();
				String[] ids = user.getStringArray("friends");
				for (int i = 0; ids != null && i < ids.length; i++) {
					data.put(new JSONObject().put("id", ids[i]));
				}
				me.put("friends", new JSONObject().put("data", data));
			} else if (user.getString(field) != null) {
				me.put(field, user.getString(field));
			}
		}
		return me;
	}
}
