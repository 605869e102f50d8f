/*
 * Returns empty results built from empty JSON on each call: application info whose priority lists
 * are null, a promotion collection with no entries, and a settings collection with none.
 */
package com.talrira.fsadsdk.advertising.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmptyJsonResultContainer implements IResultContainer {
    @Override
    public ApplicationInfo getApplicationInfo() {
        return new ApplicationInfo(new JSONObject());
    }

    @Override
    public CrossPromotionCollection getPromotions() {
        return new CrossPromotionCollection(new JSONArray(), 0);
    }

    @Override
    public SettingCollection getSettings() {
        return new SettingCollection(new JSONArray());
    }
}
