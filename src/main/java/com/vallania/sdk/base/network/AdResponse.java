/*
 * Reads an ad's fields out of its JSON object on demand. Only the video part is parsed once, in
 * the constructor. Missing string fields read as the empty string and a missing ort reads as 0,
 * because the opt methods are used, so callers test for empty rather than null.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.bean.VideoResponse;

import org.json.JSONObject;

/**
 * An ad as the ad server sends it.
 */
public class AdResponse {

    private final JSONObject json;
    private final VideoResponse videoResponse;

    /**
     * json must not be null. A videoResponse that is missing or not an object leaves
     * getVideoResponse returning null.
     */
    public AdResponse(JSONObject json) {
        this.json = json;
        JSONObject video = json.optJSONObject("videoResponse");
        this.videoResponse = video == null ? null : new VideoResponse(video);
    }

    public VideoResponse getVideoResponse() {
        return videoResponse;
    }

    public int getOrt() {
        return json.optInt("ort");
    }

    public String getClickSpecialSequence() {
        return json.optString("clickSpecialSequence");
    }

    public String getDefaultUrl() {
        return json.optString("defaultUrl");
    }

    public String getBundle() {
        return json.optString("bundle");
    }

    public String getDeeplink() {
        return json.optString("deeplink");
    }

    public String getFallbackUrl() {
        return json.optString("fallbackUrl");
    }

    public String getLandingPageUrl() {
        return json.optString("landingPageUrl");
    }

    public String getClickNativeSequence() {
        return json.optString("clickNativeSequence");
    }

    public String getClickWebViewSequence() {
        return json.optString("clickWebViewSequence");
    }
}
