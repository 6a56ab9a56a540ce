/*
 * Reads the video part of an ad from its JSON. String getters give the empty string for missing
 * keys.
 */
package com.vallania.sdk.base.network.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The video part of an ad.
 */
public class VideoResponse {

    private final JSONObject json;

    public VideoResponse(JSONObject json) {
        this.json = json;
    }

    public String getClickThroughUrl() {
        return json.optString("clickThroughUrl");
    }

    public String getClickInlineInstallUrl() {
        return json.optString("clickInlineInstallUrl");
    }

    /**
     * Builds a new Companion on every call, and returns null when the key is missing or not an
     * object.
     */
    public Companion getCompanion() {
        JSONObject companion = json.optJSONObject("companion");
        return companion == null ? null : new Companion(companion);
    }

    /**
     * Returns null when there is no icon array. An array entry that is not an object leaves a null
     * slot at its index.
     */
    public Icon[] getIcon() {
        JSONArray icons = json.optJSONArray("icon");
        if (icons == null) return null;
        Icon[] result = new Icon[icons.length()];
        for (int i = 0; i < icons.length(); i++) {
            JSONObject icon = icons.optJSONObject(i);
            result[i] = icon == null ? null : new Icon(icon);
        }
        return result;
    }
}
