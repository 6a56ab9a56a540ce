/*
 * Receives the special url outcome. A success goes straight to the click's callback. A failure
 * starts resolution of the click url through the provider, using the configured click-through url.
 * The final url is then opened in the browser, and the result of that reaches the same callback.
 * Only one of the two paths answers the callback for a given result.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;

import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;

/**
 * Answers the click's callback when a special url opened; otherwise resolves the click url and
 * opens the final url in the browser.
 */
public class SpecialUrlResultCallback implements ApiResultCallback {

    private final ClickHandlerApiProvider provider;
    private final ApiResultCallback callback;
    private final ComponentContext componentContext;
    private final AdResponse adResponse;
    private final String clickUrl;

    public SpecialUrlResultCallback(ClickHandlerApiProvider provider, ApiResultCallback callback,
                                    ComponentContext componentContext, Context viewContext,
                                    AdResponse adResponse, String clickUrl) {
        this.provider = provider;
        this.callback = callback;
        this.componentContext = componentContext;
        this.adResponse = adResponse;
        this.clickUrl = clickUrl;
    }

    @Override
    public void onResult(ApiResult result) {
        if (result.success) {
            callback.onResult(result);
            return;
        }
        // Runs after every special url failed. The browser step receives whatever url the
        // resolution ends at.
        provider.resolveUrl(componentContext, clickUrl,
                ClickHandlerApiProvider.configClickThroughUrl(adResponse, clickUrl),
                finalUrl -> ClickHandlerApiProvider.openNativeBrowser(finalUrl, callback));
    }
}
