package com.talrira.fsadsdk.advertising.json;

import android.util.Log;

import com.talrira.fsadsdk.advertising.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to parse and return Rules received from server.
 */
public class RuleSet {
    ArrayList<Rule> rules = new ArrayList<Rule>();

    public RuleSet(JSONArray array) {
        parseJson(array);
        processRules();
    }

    private void processRules() {
    }

    /**
     * Parse rules from the "rulesets" / "rules" sub arrays.
     * @param array
     */
    private void parseJson(JSONArray array) {
        // Rules come from the "rules" array inside "rulesets". A bad rule element ends the loop,
        // keeping rules added before it.
        try {
            JSONArray ruleSetArray = JSONUtils.getSubArray(array, "rulesets");
            JSONArray rulesArray = JSONUtils.getSubArray(ruleSetArray, "rules");
            for(int i = 0; i < rulesArray.length(); i++) {
                JSONObject ruleObj = rulesArray.getJSONObject(i);
                Rule rule = new Rule(ruleObj);
                Log.d("fsad-sdk", "Adding rule");
                rules.add(rule);
            }

        } catch(JSONException e) {
            Log.d("fsad-sdk", e.getMessage());
        }
    }

    /**
     * Add an individual rule.
     * @param rule
     */
    public void addRule(Rule rule) {
        rules.add(rule);
    }

    /**
     * Get all rules
     */
    public List<Rule> getRules() {
        return rules;
    }

    /**
     * An individual rule
     */
    public class Rule {
        private String name;
        private int version;
        private List<String> providers = new ArrayList<String>();

        public Rule(JSONObject jsonRuleSet) {
            parseJson(jsonRuleSet);
        }

        /**
         * A missing key stops parsing there, so name may stay null, version 0 and providers partly
         * filled.
         */
        private void parseJson(JSONObject jsonRuleSet) {
            try {
                name = jsonRuleSet.getString("name");
                // The version is read as a string and parsed. A non-numeric value throws
                // NumberFormatException, which ends parsing there like a missing key.
                version = Integer.parseInt(jsonRuleSet.getString("version"));
                JSONArray providersArray = jsonRuleSet.getJSONArray("ad_providers");
                for(int i = 0; i < providersArray.length(); i++) {
                    providers.add(providersArray.getJSONObject(i).getString("identifier"));
                }
            } catch(JSONException | NumberFormatException e) {
                Log.d("fsad-sdk", e.getMessage());
            }
        }

        /**
         * Rule name
         */
        public String getName() {
            return name;
        }

        /**
         * Get a provider priority list in item order
         */
        public String getPriorityList() {
            // Each provider is followed by a comma, e.g. [a, b] gives "a,b,". String.split drops
            // the trailing empty entry, so the comparators still see [a, b].
            String rv = "";
            for(String s : providers) {
                rv += s + ",";
            }
            return rv;
        }

        public int getVersion() {
            return version;
        }
    }


}
