/*
 * Parses a raw server response string once, in the constructor, into a container that holds
 * application info, settings and promotions. The optional "jsonver" value decides how settings and
 * promotions are read. Any failure is logged and leaves the remaining parts of the container null.
 */
package com.talrira.fsadsdk.advertising.json;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

import org.json.JSONObject;

public class JsonResponseHandler {

    /**
     * Created with the handler, so getResultContainer never returns null, though any of its three
     * parts can be null.
     */
    private JsonResultContainer resultContainer = new JsonResultContainer();

    public JsonResponseHandler(String result) {
        parseJson(result);
    }

    private void parseJson(String result) {
        AdUtils.log("result is: " + result);
        try {

            // Malformed input throws here and leaves all three parts null.
            JSONObject resultObject = new JSONObject(result);

            // Check jsonver. If we get any errors just assume version 1
            int jsonVersion = 1;
            try {
                // The cast needs an integer JSON value; a string such as "3" or a number such as
                // 3.5 throws, and version 1 is kept.
                jsonVersion = (Integer)resultObject.get("jsonver");
            } catch(Exception e) {
            }

            AdUtils.log("Parsing jsonver " + jsonVersion);

            // These steps run in order, each on a fresh parse of the same string; if "settings" is
            // missing, application info is already set but settings and promotions stay null.
            ApplicationInfo applicationInfo = new ApplicationInfo(new JSONObject(result).getJSONObject("application"));
            resultContainer.setApplicationInfo(applicationInfo);

            SettingCollection settingCollection = new SettingCollection(new JSONObject(result).getJSONArray("settings"), jsonVersion);
            resultContainer.setSettingCollection(settingCollection);

            CrossPromotionCollection promotionCollection = new CrossPromotionCollection(new JSONObject(result).getJSONArray("promotions"), jsonVersion);
            resultContainer.setPromotionCollection(promotionCollection);

        } catch(Exception e) {
            AdUtils.log("Error parding JSON " + e.getMessage());
        }
    }

    public IResultContainer getResultContainer() {
        return resultContainer;
    }

    public class JsonResultContainer implements IResultContainer {
        private SettingCollection settingCollection = null;
        private CrossPromotionCollection crossPromotionCollection = null;
        private ApplicationInfo applicationInfo = null;

        @Override
        public ApplicationInfo getApplicationInfo() {
            return applicationInfo;
        }

        @Override
        public CrossPromotionCollection getPromotions() {
            return crossPromotionCollection;
        }

        @Override
        public SettingCollection getSettings() {
            return settingCollection;
        }

        protected void setApplicationInfo(ApplicationInfo applicationInfo) {
            this.applicationInfo = applicationInfo;
        }

        protected void setPromotionCollection(CrossPromotionCollection crossPromotionCollection) {
            this.crossPromotionCollection = crossPromotionCollection;
        }

        protected void setSettingCollection(SettingCollection settingCollection) {
            this.settingCollection = settingCollection;
        }
    }
}
