/*
 * Gets the url a click url resolved to, or the source url.
 */
package com.vallania.sdk.base.common;

/**
 * Receives the url that a click url resolved to.
 */
public interface UrlResolveCallback {
    void onResolved(String url);
}
