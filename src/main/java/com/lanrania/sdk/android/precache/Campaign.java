package com.lanrania.sdk.android.precache;

import org.json.simple.JSONObject;

/**
 * A precached campaign, as CacheManager keeps it in its blocking-campaign list: its fields as a
 * JSON object.
 */
public class Campaign extends JSONObject {
}
