package com.lanrania.sdk.android.precache;

/**
 * A precached campaign, as CacheManager keeps it in its blocking-campaign list.
 */
public class Campaign {
}
