/*
 * Turns the settings array of a server response into name and value pairs, in one of three layouts
 * chosen by JSON version, and looks them up by name. Version 3 and later treat every key of every
 * object as a setting, version 2 needs both name and value in each object, and older versions skip
 * objects that have no name. Lookups ignore case and return the first match in parse order.
 */
package com.talrira.fsadsdk.advertising.json;

import android.util.Log;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process collection of settings.
 */
public class SettingCollection {

    /**
     * Kept in parse order, which decides which entry wins when names repeat.
     */
    ArrayList<Setting> settings = new ArrayList<Setting>();

    /**
     * Always uses the oldest layout; EmptyJsonResultContainer calls this constructor with an empty
     * array.
     */
    public SettingCollection(JSONArray settingsArray) {
        parseJson(settingsArray);
    }

    public SettingCollection(JSONArray settingsArray, int jsonVersion) {
        // Versions 0 and 1, and any negative value, fall through to the oldest layout.
        if(jsonVersion >= 3) {
            parseJsonV3(settingsArray);
        } else if(jsonVersion == 2) {
            parseJsonV2(settingsArray);
        } else {
            parseJson(settingsArray);
        }
    }

    /**
     * Each Setting swallows its own parse errors, so an object missing "value" is still added with
     * a null value; one missing "name" is left out.
     */
    private void parseJson(JSONArray settingsArray) {
        try {
            // A non-object element throws from getJSONObject, which ends the loop and keeps the
            // settings added before it.
            for(int i = 0; i < settingsArray.length(); i++) {
                JSONObject settingsObject = settingsArray.getJSONObject(i);
                Setting setting = new Setting(settingsObject);
                if(setting.getName() != null)
                    addSetting(setting);
            }
        } catch(JSONException e) {
            Log.d("fsad-sdk", e.getMessage());
        }
    }

    private void parseJsonV2(JSONArray settingsArray) {
        AdUtils.log("Parsing JsonV2 " + settingsArray);
        try {
            for(int i = 0; i < settingsArray.length(); i++) {
                JSONObject settingsObject = settingsArray.getJSONObject(i);
                // Unlike the oldest layout, a missing name or value throws and stops the whole
                // parse, while settings added before it remain.
                String name = settingsObject.getString("name");
                String value = settingsObject.getString("value");
                Setting setting = new Setting(name, value);
                addSetting(setting);
            }
            AdUtils.log("JsonV2 parse done");
        } catch(JSONException e) {
            AdUtils.log("Exception in parseJsonV2");
            Log.d("fsad-sdk", e.getMessage());
        }
    }

    private void parseJsonV3(JSONArray settingsArray) {
        AdUtils.log("Parsing JsonV3 " + settingsArray);
        try {
            for(int i = 0; i < settingsArray.length(); i++) {
                JSONObject settingsObject = settingsArray.getJSONObject(i);
                // Each key becomes its own setting, so {"a":"1","b":"2"} yields a and b, in the
                // object's key iteration order.
                Iterator<String> keys = settingsObject.keys();
                while(keys.hasNext()) {
                    String currentKey = keys.next();
                    String currentValue = settingsObject.getString(currentKey);

                    Setting setting = new Setting(currentKey, currentValue);
                    addSetting(setting);
                }

            }
            AdUtils.log("JsonV3 parse done");
        } catch(JSONException e) {
            AdUtils.log("Exception in parseJsonV3");
            Log.d("fsad-sdk", e.getMessage());
        }
    }

    public void addSetting(Setting setting) {
        settings.add(setting);
    }

    /**
     * Returns a setting by name. If not found, returns an empty
     * setting object.
     * @param name
     */
    public Setting getSettingByName(String name) {
        // Starting from an empty setting means callers never get null, and a miss gives "" for
        // both name and value. Case is ignored, so "AdLimit" finds "adlimit", and the first match
        // wins.
        Setting s = new Setting("","");
        for(Setting setting : settings) {
            if(setting.name.equalsIgnoreCase(name)){
                s = setting;
                break;
            }
        }

        return s;
    }

    /**
     * Returns the collection's own list, so changes made through it affect later lookups.
     */
    public List<Setting> getSettings() {
        return settings;
    }

    /**
     * Check if a given setting exists
     * @param name Setting name
     * @return True if setting exists, otherwise false
     */
    public boolean settingExistsWithName(String name) {
        // Uses the same case-insensitive match as getSettingByName, which helps tell a missing
        // setting from one whose value really is empty.
        boolean rv = false;
        for(Setting setting : settings) {
            if(setting.name.equalsIgnoreCase(name)){
                rv = true;
                break;
            }
        }
        return rv;
    }

    /**
     * Individual setting object
     */
    public class Setting {
        private String name;
        private String value;

        /**
         * Used by the version 2 and 3 parsers and for the empty result of getSettingByName.
         */
        protected Setting(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public Setting(JSONObject json) {
            parseJson(json);
        }

        private void parseJson(JSONObject json) {
            try {
                name =  json.getString("name");
                value = json.getString("value");

            } catch(JSONException e) {
                Log.d("fsad-sdk", e.getMessage());
            }
        }

        /**
         * Get name
         * @return Setting name
         */
        public String getName() {
            return name;
        }

        /**
         * Setting value
         * @return Setting value
         */
        public String getValue() {
            return value;
        }
    }
}
