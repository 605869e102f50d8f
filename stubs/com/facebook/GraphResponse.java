// Stand-in for the Facebook SDK's Graph answer (com.facebook.GraphResponse).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject mJSONObject;

	GraphResponse(JSONObject jsonObject) {
		mJSONObject = jsonObject;
	}

	public JSONObject getJSONObject() {
		return mJSONObject;
	}
}
