/*
 * Wraps a provider's JSON config and names the keys read from it. mergeExtra copies an "extra"
 * entry from optional data into that config, and getRewards parses the "rewards" array into
 * RewardItem objects; JSON errors are swallowed in both.
 */
package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderSchema {
    public static final String s_TYPE = "type";
    public static final String s_APPID = "appid";
    public static final String s_KEY = "key";
    public static final String s_PLACEMENT = "placement";
    public static final String s_ADUNIT = "adunit";
    public static final String s_ADTYPE = "adtype";
    public static final String s_ADSIZE = "size";
    public static final String s_ADPOS = "pos";
    public static final String s_DEBUG = "debug";
    public static final String s_SIG = "sig";
    public static final String s_QTY = "qty";
    public static final String s_TESTDEVICES = "testdevices";
    public static final String s_REWARDS = "rewards";
    public static final String s_ADREQUEST = "adrequest";
    public static final String s_PLACEMENTS = "placements";
    public static final String s_MSG = "msg";
    public static final String s_TAGS = "tags";


    /**
     * Shared with getConfig callers, so mergeExtra's change is seen by them.
     */
    protected JSONObject mConfig;

    public ProviderSchema(JSONObject config) {
        mConfig = config;
    }

    public JSONObject getConfig() {
        return mConfig;
    }

    public void mergeExtra(JSONObject optData) {
        try {
            if (optData != null && optData.has("extra")) {
                // An existing "extra" value is overwritten; null data or data without the key
                // leaves the config as is.
                mConfig.put("extra", optData.get("extra"));
            }
        } catch (JSONException ignored) { }
    }

    public List<RewardItem> getRewards() {
        List<RewardItem> rewards = new ArrayList<>();

        try {
            if (mConfig.has(s_REWARDS)) {
                JSONArray jsarr = mConfig.getJSONArray(s_REWARDS);

                // Example: [{"type":"coin","qty":5}, 7, {"type":"gem"}] gives one item, coin with
                // 5.
                for (int i = 0; i < jsarr.length(); i++) {
                    JSONObject r = jsarr.optJSONObject(i);
                    // An element that is no object, or lacks a key, is skipped alone.
                    if (r == null || !r.has(s_TYPE) || !r.has(s_QTY)) continue;

                    rewards.add(new RewardItem(r.getString(s_TYPE), r.getInt(s_QTY)));
                }
            }
        } catch (JSONException ignored) {
        }

        return rewards;
    }
}
