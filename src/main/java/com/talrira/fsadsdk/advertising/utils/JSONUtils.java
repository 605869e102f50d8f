package com.talrira.fsadsdk.advertising.utils;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONUtils {

	/**
	 * The array stored under key in the first element of array that has it.
	 */
	public static JSONArray getSubArray(JSONArray array, String key) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).has(key))
				return array.getJSONObject(i).getJSONArray(key);
		}
		throw new JSONException("No " + key);
	}
}
