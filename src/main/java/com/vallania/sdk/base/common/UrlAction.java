/*
 * Names the click actions and the special url map key that each one reads. Only the four special
 * url actions can come out of parseActions. OPEN_NATIVE_BROWSER has no key and accepts only http
 * and https urls.
 */
package com.vallania.sdk.base.common;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * What a click can do with a url. Each special url action opens the url stored under its key in
 * the special url map.
 */
public enum UrlAction {
    OPEN_NATIVE_BROWSER(null),
    DEEPLINK("clickDeepLinkUrl"),
    FALLBACK_URL("clickFallbackUrl"),
    INLINE_INSTALL("clickInlineInstall"),
    DEFAULT_URL("defaultUrl");

    /**
     * The order of this list is the order parseActions compares names in, not the order of the
     * result.
     */
    public static final List<UrlAction> SUPPORTED_SPECIAL_URL_ACTIONS =
            Collections.unmodifiableList(Arrays.asList(DEEPLINK, FALLBACK_URL, INLINE_INSTALL, DEFAULT_URL));

    public final String specialUrlKey;

    UrlAction(String specialUrlKey) {
        this.specialUrlKey = specialUrlKey;
    }

    /**
     * The browser takes http and https only; the special url actions take any url with a scheme.
     */
    public boolean shouldTryHandlingUrl(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if (TextUtils.isEmpty(scheme)) return false;
        return this != OPEN_NATIVE_BROWSER || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Parses a click special sequence such as "deeplink,fallback_url" into its special url
     * actions, in order; unknown names are skipped.
     */
    public static List<UrlAction> parseActions(String sequence) {
        // sequence must not be null. An empty string yields an empty list, and a repeated name
        // such as "deeplink,deeplink" is added twice.
        List<UrlAction> actions = new ArrayList<>();
        for (String name : sequence.split(",")) {
            // Locale.US keeps the upper-casing independent of the device language. For example, "
            // fallback_url " becomes "FALLBACK_URL" and matches.
            String actionName = name.trim().toUpperCase(Locale.US);
            for (UrlAction action : SUPPORTED_SPECIAL_URL_ACTIONS) {
                if (action.name().equals(actionName)) {
                    actions.add(action);
                }
            }
        }
        return actions;
    }
}
