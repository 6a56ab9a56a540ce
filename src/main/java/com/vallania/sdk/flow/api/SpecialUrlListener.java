/*
 * Adapts SpecialUrlHandler outcomes to ApiResults. A success records the action's name, the click
 * url and the special url that opened. A failure carries the handler's message followed by the
 * special url map.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.SpecialUrlHandler;
import com.vallania.sdk.base.common.UrlAction;
import com.vallania.sdk.base.common.model.api.ApiResult;

import java.util.Map;

/**
 * Turns the outcome of the special url handling into an ApiResult for the click's callback.
 */
public class SpecialUrlListener implements SpecialUrlHandler.Listener {

    private final Map<String, String> specialUrls;
    private final ApiResultCallback callback;
    private final String clickUrl;

    public SpecialUrlListener(Map<String, String> specialUrls, ApiResultCallback callback, String clickUrl) {
        this.specialUrls = specialUrls;
        this.callback = callback;
        this.clickUrl = clickUrl;
    }

    @Override
    public void onSuccess(UrlAction action, String url) {
        // The duration is 0 here; any later wrapper can overwrite it.
        callback.onResult(new ApiResult(action.name(), clickUrl, url, 0));
    }

    @Override
    public void onFailure(String message) {
        callback.onResult(new ApiResult(clickUrl, message + ", specialUrls = " + specialUrls));
    }
}
