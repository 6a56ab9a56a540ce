/*
 * Logs the resolved url with the click parameters, then forwards the url to the
 * ResolvedUrlHandler. clickParams is used only in the log line.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.UrlResolveCallback;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;

/**
 * Hands the url that the redirects ended at to the {@link ResolvedUrlHandler}.
 */
public class RedirectResultListener implements UrlResolveCallback {

    private final Map<String, Object> clickParams;
    private final ResolvedUrlHandler handler;

    public RedirectResultListener(Map<String, Object> clickParams, ResolvedUrlHandler handler) {
        this.clickParams = clickParams;
        this.handler = handler;
    }

    @Override
    public void onResolved(String url) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrl, resolved = " + url + ", params = " + clickParams);
        handler.onResolved(url);
    }
}
