/*
 * Parses the promotions array of a server response into CrossPromotion objects and hands them back
 * sorted by position. Each promotion reads one of two field sets, chosen by the response's JSON
 * version: older versions carry title, image and dialog text, while version 3 and later carry HTML
 * markup, placement and reshow time. Parse errors are logged and swallowed, so a collection or a
 * promotion may be only partly filled.
 */
package com.talrira.fsadsdk.advertising.json;

import android.util.Log;

import com.talrira.fsadsdk.advertising.DeviceCapabilities;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cross promotion event collection
 */
public class CrossPromotionCollection {

    /**
     * Filled by the constructor and by addPromotion; getCrossPromotions reorders this list in
     * place.
     */
    ArrayList<CrossPromotion> promotions = new ArrayList<CrossPromotion>();

    public CrossPromotionCollection(JSONArray promotionArray, int jsonVersion) {
        parseJson(promotionArray, jsonVersion);
    }

    private void parseJson(JSONArray promotionArray, int jsonVersion) {
        try {
            Log.e("", "parsing json array, length " + promotionArray.length());
            // Only a non-object element can throw here, because each CrossPromotion catches its
            // own parse errors; such an element ends the loop and keeps the promotions already
            // added.
            for(int i = 0; i < promotionArray.length(); i++) {
                CrossPromotion promotion = new CrossPromotion(promotionArray.getJSONObject(i), jsonVersion);
                promotions.add(promotion);
            }
        } catch(JSONException e) {
            AdUtils.log(e.getMessage());
        }
    }

    public void addPromotion(CrossPromotion promotion) {
        promotions.add(promotion);
    }

    /**
     * Get all cross promotions
     * @return List of promotions
     */
    public List<CrossPromotion> getCrossPromotions() {
        // Because the sort works in place by position, the returned list is the collection's own
        // list, already ordered, and later additions are sorted on the next call.
        Collections.sort(promotions);
        return promotions;
    }

    /**
     * Checks if any promotions exist
     * @return True if promotions > 0
     */
    public boolean hasPromotions() {
        return promotions.size() > 0;
    }

    /**
     * An inner class, so each instance is tied to the enclosing collection; compareTo orders by
     * position alone.
     */
    public class CrossPromotion implements Comparable<CrossPromotion> {
        /**
         * Versions below this number use the older field set in parseJson, and this number and
         * above use the HTML field set.
         */
        private static final int HTML_CROSS_PROMOTION_JSON_VERSION = 3; // identify json version
        private String title = "";
        private String description = "";
        private String clickUrl = "";
        private String image = "";
        private String guid = "";
        private String identifier = "";
        private String dialogTitle = "";
        private String cpuArchitecture = "";
        private String imageData = "";
        private PromotionType promotionType = PromotionType.NORMAL;
        private boolean active = false;
        private String targetPackageName = null;
        private int versionNumber = 0;
        private int resolutionWidth = 0;
        private int resolutionHeight = 0;
        private int ramAmount = 0;
        private int rewardAmount = 0;
        private int position = 0;
        private int startCount = 0;
        private String htmlString;
        private int promotionPlacement = 0;
        private int reshowTime = 0;
        private boolean unitySupport = false;
        private boolean notNow = false;


        protected CrossPromotion(JSONObject promotion, int jsonVersion) {
            Log.e("", "promotion created, doing parse with version " + jsonVersion);
            parseJson(promotion, jsonVersion);
        }

        /**
         * Returns false only when the promotion requires Unity and DeviceCapabilities reports no
         * Unity support.
         */
        public boolean matchesCapabilities() {
            boolean capabilitiesMatch = true;

            if(unitySupport) {
                if(!DeviceCapabilities.isUnitySupported()) {
                    capabilitiesMatch = false;
                }
            }

            return capabilitiesMatch;
        }

        private void parseJson(JSONObject promotion, int jsonVersion) {
            try {

                // Fields are read one by one, so a missing key throws and leaves that field and
                // every later one at its default, while earlier fields keep their parsed values;
                // "reward" is the only optional key.
                if(jsonVersion < HTML_CROSS_PROMOTION_JSON_VERSION) {
                    title =                   promotion.getString("title");
                    dialogTitle =             promotion.getString("dialog_title");
                    description =             promotion.getString("description");
                    clickUrl =                promotion.getString("click_url");
                    image =                   promotion.getString("promotion_image");
                    guid =                    promotion.getString("guid");
                    identifier =              promotion.getString("identifier");
                    imageData =               promotion.getString("image_data");
                    active =                  promotion.getBoolean("active");
                    position =                promotion.getInt("position");
                    startCount =              promotion.getInt("start_count");
                    targetPackageName =       promotion.getString("targetPackageName");
                    if(promotion.has("reward")) {
                        rewardAmount =            promotion.getInt("reward");
                    }
                    String typeName =         promotion.getString("type");
                    if(!typeName.equals(null)) {
                        // Upper-casing lets "reward" match REWARD. An unknown name (or a JSON null,
                        // read as "null") makes valueOf throw IllegalArgumentException, caught below,
                        // and the type stays NORMAL.
                        promotionType = PromotionType.valueOf(typeName.toUpperCase());
                    }
                } else {
                    // Version 3 and later skip title, description, image and active, which keep
                    // their initial values, so title is "" and isActive is false.
                    guid =                    promotion.getString("guid");
                    position =                promotion.getInt("position");
                    startCount =              promotion.getInt("start_count");
                    targetPackageName =       promotion.getString("targetPackageName");
                    htmlString =              promotion.getString("html");
                    clickUrl =                promotion.getString("click_url");
                    promotionPlacement =      promotion.getInt("promo_placement");
                    reshowTime =              promotion.getInt("reshow");
                    if(promotion.has("reward")) {
                        rewardAmount =            promotion.getInt("reward");
                    }
                    String typeName =         promotion.getString("type");
                    // Uses the same conversion as the older branch, so a "type" of "html" sets
                    // HTML; a missing "type" key throws JSONException and leaves the type NORMAL.
                    if(!typeName.equals(null)) {
                        promotionType = PromotionType.valueOf(typeName.toUpperCase());
                    }

                }

            } catch (JSONException | IllegalArgumentException e) {
                // Both missing-key errors and unknown type names end up here, and the partly
                // filled promotion is still added by the collection.
                Log.e("fsad-sdk", "Json parse error " + e);
            }
        }

        @Override
        public int compareTo(CrossPromotion promotion) {
            // Orders ascending by position: positions 2 and 5 give -1 and equal positions give 0,
            // so promotions with the same position keep their relative order under the stable
            // Collections.sort.
            int rv = -1;

            if (this.position < promotion.position) {
                rv = -1;
            } else if (this.position == promotion.position) {
                rv = 0;
            } else {
                rv = 1;
            }

            return rv;
        }

        /**
         * Getters return the raw fields; values not read for this promotion's version keep their
         * defaults, such as htmlString staying null below version 3.
         */
        public String getClickUrl() { return clickUrl; }
        public String getCpuArchitecture() { return cpuArchitecture; }
        public String getDescription() { return description; }
        public String getDialogTitle() { return dialogTitle;  }
        public String getGuid() { return guid;  }
        public String getHtmlString() { return htmlString; }
        public String getIdentifier() { return identifier;  }
        public String getImage() { return image;  }
        public String getImageData() { return imageData;  }
        public int getPromotionPlacement() { return promotionPlacement; }
        public PromotionType getPromotionType() { return promotionType;  }
        public int getRamAmount() { return ramAmount;  }
        public int getReshowTime() { return reshowTime;  }
        public int getResolutionHeight() { return resolutionHeight;  }
        public int getResolutionWidth() { return resolutionWidth;  }
        public int getRewardAmount() { return rewardAmount;  }
        public int getStartCount() { return startCount;  }
        public String getTargetPackageName() { return targetPackageName;  }
        public String getTitle() { return title;  }
        public boolean getUnitySupport() { return unitySupport; }
        public int getVersionNumber() {  return versionNumber;  }
        public boolean isActive() {  return active;  }
        /**
         * notNow starts false and setNotNow only sets it to true; nothing here clears it.
         */
        public boolean notNow() {
            return notNow;
        }
        public void setNotNow() {
            notNow = true;
        }
    }

    /**
     * The constant names are matched against the upper-cased "type" string from the JSON.
     */
    public enum PromotionType {
        NORMAL,
        REWARD,
        HTML
    }

}
