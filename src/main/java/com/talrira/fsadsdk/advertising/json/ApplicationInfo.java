/*
 * Holds the application section of a server response: the banner, interstitial and video priority
 * strings, the numbered video group priority strings, and the per-provider settings used for show
 * limits. Parsing happens in the constructor and swallows errors, leaving fields at null or empty.
 */
package com.talrira.fsadsdk.advertising.json;

import android.util.Log;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInfo {
    private String mBannerPriorityList = null;
    private String mInterstitialPriorityList = null;
    private String mVideoPriorityList = null;
    private ArrayList<String> mVideoGroupPriorities = new ArrayList<String>();
    private JSONObject mProviderSettings;

    public ApplicationInfo(JSONObject jsonApplication) {
        try {
            JSONObject providerSettings = jsonApplication.getJSONObject("provider_settings");
            // If "provider_settings" is missing, parsing is skipped and every priority list stays
            // null.
            parseJson(jsonApplication, providerSettings);
            mProviderSettings = providerSettings;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("", "Failed to parse JSON in applicationInfo");
        }
    }

    private void parseJson(JSONObject jObject, JSONObject provObject) {
        try {
            // getString throws on the first missing key, which ends the parse; for example, a
            // missing "providers_vid" leaves the video list null and no groups are read.
            mBannerPriorityList = jObject.getString("providers");
            mInterstitialPriorityList = jObject.getString("providers_int");
            mVideoPriorityList = jObject.getString("providers_vid");

            JSONObject prioObject = jObject.getJSONObject("providers_vid_groups");
            int counter = 1;
            // Reads group_1, group_2 and so on until the first missing number, so with the keys
            // group_1, group_2 and group_4 only two groups are kept.
            while(prioObject.has("group_" + counter))  {
                mVideoGroupPriorities.add(prioObject.getString("group_" + counter));
                counter++;
            }

            AdUtils.log("INT PRIO " + mInterstitialPriorityList);
            AdUtils.log("VIDEO PRIO " + mVideoPriorityList);



        } catch (JSONException e) {
            Log.d("fsad-sdk", e.getMessage());
        }
    }

    public int getBannerProviderTimeout(String providerName) {
        // Returns 60 for every provider name.
        return 60;
    }

    public int getProviderShowLimit(String providerName) {
        // The limit stays -1 when there is no settings object, no entry for the provider, or no
        // integer showLimit in that entry.
        int limit = -1;
        if(mProviderSettings != null) {
            try {
                JSONObject pObject = mProviderSettings.getJSONObject(providerName);
                try {
                    limit = pObject.getInt("showLimit");
                } catch (JSONException e) {
                    Log.e("", "couldnt find showlimit from JSON");
                }

            } catch (JSONException e) {
                Log.e("", "couldnt find provider from JSON");
            }
        }

        return limit;
    }

    public String getBannerPriorityList() {
        return mBannerPriorityList;
    }

    public String getInterstitialPriorityList() {
        return mInterstitialPriorityList;
    }

    public String getVideoPriorityList() {
        return mVideoPriorityList;
    }

    public ArrayList<String> getVideoGroupPriorities() {
        return mVideoGroupPriorities;
    }
}
