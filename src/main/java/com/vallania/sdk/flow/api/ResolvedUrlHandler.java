/*
 * Checks a resolved url for a store link before passing it on. If the ComponentContext is still
 * reachable, a market: scheme or a play.google.com host is stored as the inline install url with a
 * 30-minute expiry. The callback is called with the url in every case.
 */
package com.vallania.sdk.flow.api;

import android.net.Uri;

import com.vallania.sdk.base.common.UrlResolveCallback;
import com.vallania.sdk.flow.context.ComponentContext;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Takes the url a click url resolved to: a store url is kept in the ComponentContext as the
 * inline install url, then the url goes to the callback.
 */
public class ResolvedUrlHandler implements UrlResolveCallback {

    /** How long a resolved url stays cached in the ComponentContext. */
    static final long CACHE_EXPIRE_MS = 30 * 60 * 1000L;

    private final WeakReference<ComponentContext> contextReference;
    private final UrlResolveCallback callback;

    public ResolvedUrlHandler(ClickHandlerApiProvider provider, WeakReference<ComponentContext> contextReference,
                              UrlResolveCallback callback, Map<String, Object> clickParams) {
        this.contextReference = contextReference;
        this.callback = callback;
    }

    @Override
    public void onResolved(String url) {
        ComponentContext context = contextReference.get();
        Uri uri = Uri.parse(url);
        if (context != null && ("market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost()))) {
            context.put("click_inline_install_url", url);
            context.put("click_inline_install_url_expire_time", System.currentTimeMillis() + CACHE_EXPIRE_MS);
        }
        callback.onResolved(url);
    }
}
