/*
 * Caches a resolved url in the flow's ComponentContext under keys built from the source url. An
 * expiry time is stored beside it. The context is held weakly, so once it has been collected the
 * result is dropped.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.UrlResolveCallback;
import com.vallania.sdk.flow.context.ComponentContext;

import java.lang.ref.WeakReference;

/**
 * Caches the final url of a source url in the ComponentContext, with an expiry.
 */
public class FinalUrlCacheListener implements UrlResolveCallback {

    private final WeakReference<ComponentContext> contextReference;
    private final String sourceUrl;

    public FinalUrlCacheListener(ClickHandlerApiProvider provider, WeakReference<ComponentContext> contextReference,
                                 String sourceUrl) {
        this.contextReference = contextReference;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public void onResolved(String url) {
        ComponentContext context = contextReference.get();
        if (context == null) return;
        context.put("click_through_final_url" + sourceUrl, url);
        // The expiry is the current time plus 30 minutes, that is 1,800,000 ms.
        context.put("click_through_final_url_expire_time" + sourceUrl, System.currentTimeMillis() + ResolvedUrlHandler.CACHE_EXPIRE_MS);
    }
}
