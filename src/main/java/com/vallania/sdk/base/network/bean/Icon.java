/*
 * Wraps one icon's JSON. Its click url reads as the empty string when missing.
 */
package com.vallania.sdk.base.network.bean;

import org.json.JSONObject;

/**
 * An icon of the video, such as the AdChoices icon.
 */
public class Icon {

    private final JSONObject json;

    public Icon(JSONObject json) {
        this.json = json;
    }

    public String getClickThroughUrl() {
        return json.optString("clickThroughUrl");
    }
}
