package com.talrira.fssdk.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's GUID: made once, then kept in a preferences file of its own, so that clearing the
 * account settings does not change it.
 */
public class UniqueID {
	private static final String UNIQUE_ID = "UNIQUE_ID";

	public synchronized static String id(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(UNIQUE_ID, Context.MODE_PRIVATE);
		String id = prefs.getString(UNIQUE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(UNIQUE_ID, id).commit();
		}
		return id;
	}
}
