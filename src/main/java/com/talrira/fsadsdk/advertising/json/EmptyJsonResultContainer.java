package com.talrira.fsadsdk.advertising.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every call builds fresh empty results: application info has null priority lists and -1 show
 * limits, and the collections are empty.
 */
public class EmptyJsonResultContainer implements IResultContainer {
    @Override
    public ApplicationInfo getApplicationInfo() {
        JSONObject application = new JSONObject();
        ApplicationInfo info = new ApplicationInfo(application);
        return info;
    }

    @Override
    public CrossPromotionCollection getPromotions() {
        JSONArray array = new JSONArray();
        CrossPromotionCollection collection = new CrossPromotionCollection(array, 0);
        return collection;
    }

    @Override
    public SettingCollection getSettings() {
        JSONArray array = new JSONArray();
        SettingCollection collection = new SettingCollection(array);
        return collection;
    }
}
