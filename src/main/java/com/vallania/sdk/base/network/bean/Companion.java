/*
 * Wraps the end card JSON. Its click url reads as the empty string when missing.
 */
package com.vallania.sdk.base.network.bean;

import org.json.JSONObject;

/**
 * The end card shown after the video.
 */
public class Companion {

    private final JSONObject json;

    public Companion(JSONObject json) {
        this.json = json;
    }

    public String getClickThroughUrl() {
        return json.optString("clickThroughUrl");
    }
}
