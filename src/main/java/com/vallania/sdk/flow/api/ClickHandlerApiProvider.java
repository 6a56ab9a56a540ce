/*
 * Handles ad click requests by name and turns each into a browser launch or a special-URL flow,
 * reporting every outcome through an ApiResultCallback. handleClick reads the ad response stored
 * under "show_ad" in the ComponentContext and picks a click URL from the video, its companion, its
 * first icon, or the request params. Most of these paths go through handleClickSpecialUrl, which
 * fills a map of special URLs with configClickSpecialUrl and hands it to a SpecialUrlHandler. The
 * icon path and the named choices path instead call openNativeBrowser directly. resolveUrl and
 * getCachedInlineInstallUrl read time-limited values from the shared ComponentContext. resolveUrl
 * also consumes the "click_with_loading" flag that handleClick stores there.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ThrowableMessageFormatter;
import com.vallania.sdk.base.common.TextFormatter;
import com.vallania.sdk.base.common.UrlAction;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.SpecialUrlHandler;
import com.vallania.sdk.base.common.UrlResolveCallback;
import com.vallania.sdk.base.common.UrlRedirectResolver;
import com.vallania.sdk.base.common.exception.UrlHandlingException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.setting.model.config.ClickConfig;
import com.vallania.sdk.base.common.util.IntentUtils;
import com.vallania.sdk.base.common.SpecialUrlConfig;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiParams;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ClickHandlerApiProvider implements ApiProvider {
    @Override
    public final void handleClick(String methodName,
                                  Object data,
                                  ApiParams apiParams,
                                  ComponentContext componentContext,
                                  boolean flag,
                                  ApiResultCallback callback) {

        VallaniaLog.log(
                VallaniaLog.AdLogEvent.CUSTOM,
                TextFormatter.concat("handle click start, method = ", methodName)
        );
        final long startTime = System.currentTimeMillis();
        // All results below go through this wrapper, which is built with the start time taken just
        // before it, including the early returns and the outer catch.
        TimedApiResultCallback timedCallback = new TimedApiResultCallback(startTime, callback);

        try {
            // The cast fails if "show_ad" holds something other than an AdResponse, and the outer
            // catch then reports the ClassCastException as the result.
            AdResponse res = (AdResponse) componentContext.get("show_ad");
            if (res == null) {

                String message = "handle click method, adResponse is null, methodName = " + methodName;

                timedCallback.onResult(new ApiResult("", message));
                return;
            }

            // This name is checked before the params are read, so this path never uses the view
            // context or the loading flag, and it does not depend on the response beyond the null
            // check.
            if (TextUtils.equals(methodName, "handleMaticooChoicesClick")) {
                handleMaticooChoicesClick(res, timedCallback);
                return;
            }
            // The view context is optional. When present it is taken out of the params map, so the
            // map no longer holds the Context after this point. handleClickSpecialUrl falls back
            // to the application context when this stays null.
            Context viewContext = null;
            if (apiParams != null && apiParams.params != null) {
                Object contextValue = apiParams.params.get("view_context");
                if (contextValue instanceof Context) {
                    viewContext = (Context) contextValue;
                    apiParams.params.remove("view_context");
                }
            }

            if (apiParams != null) {
                try {
                    if (apiParams.params != null) {
                        // The value is copied even when absent, so a null may be stored.
                        // resolveUrl reads this key for its timeout choice and then removes it.
                        componentContext.put("click_with_loading", apiParams.params.get("click_with_loading"));
                    }
                } catch (Throwable e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ClickHandlerApiProvider handleCustomParams, e: " + e);
                }
            }

            // Method names map to a number first, and the second switch dispatches on it. The last
            // case needs no break because it is the final label.
            int methodIndex = -1;
            // An unknown name keeps index -1 and ends in the default branch. A null methodName
            // throws here, and the outer catch reports it through the callback.
            switch (methodName) {
                case "handleEndCardClick":
                    methodIndex = 1;
                    break;
                case "handleUrlClick":
                    methodIndex = 3;
                    break;
                case "handleVideoClick":
                    methodIndex = 0;
                    break;
                case "handleAdChoicesClick":
                    methodIndex = 2;
            }
            VideoResponse vr = null;
            switch (methodIndex) {
                case 0:


                    // A video click uses the video's own click-through URL. An empty or null URL
                    // is reported as a failure instead of being opened.
                    vr = res.getVideoResponse();
                    if (vr == null) {

                        timedCallback.onResult(new ApiResult("", "handleAdVideoClick, but videoResponse in adResponse is null"));
                    } else {

                        String clickThroughUrl = vr.getClickThroughUrl();
                        if (TextUtils.isEmpty(clickThroughUrl)) {

                            timedCallback.onResult(new ApiResult("", "handleAdVideoClick, but clickUrl in videoResponse is null"));
                        } else {

                            handleClickSpecialUrl(componentContext, viewContext, res, clickThroughUrl, timedCallback);
                        }
                    }
                    break;
                case 1:
                    handleEndCardClick(componentContext, viewContext, res, timedCallback);
                    break;
                case 2:
                    // Choices clicks open the first icon's URL in the native browser and skip the
                    // special-URL flow.
                    handleIconClick(res, timedCallback);
                    break;
                case 3:
                    // The URL click takes its target only from a String "clickUrl" param. A value
                    // of any other type is treated the same as a missing one.
                    String clickUrl = null;
                    if (apiParams != null && apiParams.params != null) {
                        Object clickUrlParam = apiParams.params.get("clickUrl");
                        if (clickUrlParam instanceof String) {
                            clickUrl = (String) clickUrlParam;
                        }
                    }

                    if (TextUtils.isEmpty(clickUrl)) {
                        timedCallback.onResult(new ApiResult("", "handleUrlClick, but clickUrl is null"));
                    } else {

                        handleClickSpecialUrl(componentContext, viewContext, res, clickUrl, timedCallback);
                    }
                    break;
                default:
                    // An unknown method is logged and also reported through the callback, so the
                    // caller always gets a result.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ClickHandlerApiProvider Unknown method: ".concat(methodName));

                    String message = "not support method: ".concat(methodName);
                    timedCallback.onResult(new ApiResult("", message));
            }
        } catch (Exception ex) {

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TextFormatter.concat("ClickHandlerApiProvider execute failed: ", methodName), ex);

            // The failure result carries the exception's toString as its message and an empty
            // first field.
            String message = ex.toString();
            timedCallback.onResult(new ApiResult("", message));
        }
    }

    /**
     * The companion's click URL wins over the video's when it is non-empty. For example, video "v"
     * with companion "c" gives "c", while video "v" with an empty companion URL gives "v". The
     * failure message mentions the companion even when both URLs are empty.
     */
    public final void handleEndCardClick(ComponentContext componentContext, Context viewContext, AdResponse adResponse, ApiResultCallback callback) {
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            ApiResult result = new ApiResult("", "handleAdEndCardClick, but videoResponse in adResponse is null");
            callback.onResult(result);
            return;
        }
        String clickUrl = videoResponse.getClickThroughUrl();
        Companion companion = videoResponse.getCompanion();
        if (companion != null && !TextUtils.isEmpty(companion.getClickThroughUrl())) {
            clickUrl = companion.getClickThroughUrl();
        }

        if (TextUtils.isEmpty(clickUrl)) {
            ApiResult result = new ApiResult("", "handleAdEndCardClick, but clickUrl in companion is null");
            callback.onResult(result);
        } else {
            handleClickSpecialUrl(componentContext, viewContext, adResponse, clickUrl, callback);
        }
    }

    /**
     * Only icons[0] is considered. If it is null, a failure is reported even when later icons
     * exist. A non-empty URL is opened through openNativeBrowser, which reports its own result.
     */
    public static void handleIconClick(AdResponse adResponse, ApiResultCallback callback) {
        VideoResponse responseVideo = adResponse.getVideoResponse();
        if (responseVideo == null) {
            ApiResult result = new ApiResult("", "handleAdChoicesClick, but videoResponse in adResponse is null");
            callback.onResult(result);
        } else {
            Icon[] icons = responseVideo.getIcon();
            if (icons != null && icons.length != 0) {
                Icon icon = icons[0];
                if (icon == null) {
                    ApiResult result = new ApiResult("", "handleAdEndCardClick, but icon in icons is null");
                    callback.onResult(result);
                    return;
                }

                String clickThroughUrl = icon.getClickThroughUrl();
                if (TextUtils.isEmpty(clickThroughUrl)) {
                    ApiResult result = new ApiResult("", "handleAdVideoClick, but clickUrl in icon is null");
                    callback.onResult(result);
                } else {
                    openNativeBrowser(clickThroughUrl, callback);
                }
            } else {
                ApiResult result = new ApiResult("", "handleAdEndCardClick, but icons in videoResponse is null or empty");
                callback.onResult(result);
            }
        }
    }

    /**
     * Always opens the same fixed URL. If that call throws, the failure result puts that URL in
     * the first field.
     */
    public static void handleMaticooChoicesClick(AdResponse adResponse, ApiResultCallback callback) {
        try {
            String url = "https://www.sdk-vendor.example/";
            openNativeBrowser(url, callback);
        } catch (Exception e) {
            String message = e.toString();
            callback.onResult(new ApiResult("https://www.sdk-vendor.example/", message));
        }
    }

    /**
     * The application context from AppContextHolder is used here, never a view context. The intent
     * is only started after OPEN_NATIVE_BROWSER accepts the URI.
     */
    public static void openNativeBrowser(String url, ApiResultCallback callback) {
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                ApiResult result = new ApiResult("", "handleClickDirect, context is null, click false");
                callback.onResult(result);
                return;
            }

            Uri uri = Uri.parse(url);
            String errorMessage = "Unable to load native browser url: " + uri;
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            UrlAction action = UrlAction.OPEN_NATIVE_BROWSER;
            if (!action.shouldTryHandlingUrl(uri)) {
                // Throwing here lands in the catch below, so a refused URI is reported the same
                // way as a failed launch.
                throw new UrlHandlingException("Browser not support " + uri);
            }
            IntentUtils.startActivity(context, intent, errorMessage);
            // A successful result carries the action name, the URL twice, and 0. The failure
            // result below puts the URL in the first field instead of an empty string.
            callback.onResult(new ApiResult(action.name(), url, url, 0));
        } catch (Exception e) {
            String message = e.toString();
            callback.onResult(new ApiResult(url, message));
        }
    }

    public final void handleClickSpecialUrl(ComponentContext context, Context viewContext, AdResponse responseModel, String clickUrl, ApiResultCallback callback) {
        // Every outcome of this method, failures included, goes through this wrapper. It also
        // holds this provider, both contexts, the response and the click URL.
        SpecialUrlResultCallback specialUrlCallback = new SpecialUrlResultCallback(this, callback, context, viewContext, responseModel, clickUrl);
        try {

            HashMap<String, String> specialUrls = new HashMap<>();
            // Without at least one qualifying special URL the click stops here with a failure. For
            // example, a response with only a bundle id yields false, even though the map is not
            // empty.
            boolean hasSpecialUrl = configClickSpecialUrl(context, responseModel, specialUrls);
            if (!hasSpecialUrl) {
                specialUrlCallback.onResult(new ApiResult("", "click failed, no special url"));

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickSpecialUrl, no special url, return");
                return;
            }
            SpecialUrlConfig config = new SpecialUrlConfig();
            config.type = "default";
            config.specialUrls = specialUrls;
            // The listener gets the same map instance that was filled above, together with the
            // wrapped callback and the original click URL.
            config.listener = new SpecialUrlListener(specialUrls, specialUrlCallback, clickUrl);
            String clickSpecialSequence = responseModel.getClickSpecialSequence();
            if (!TextUtils.isEmpty(clickSpecialSequence)) {

                // A sequence from the response decides the action order. If it parses to an empty
                // list, the full supported list is used instead, so the handler never runs with no
                // actions.
                List<UrlAction> parsedActions = UrlAction.parseActions(clickSpecialSequence);

                // The list is cleared first so that only the chosen actions remain, whatever
                // SpecialUrlConfig starts with.
                config.actions.clear();
                config.actions.addAll(parsedActions.isEmpty() ? UrlAction.SUPPORTED_SPECIAL_URL_ACTIONS : parsedActions);

            } else {

                config.actions.clear();
                config.actions.addAll(UrlAction.SUPPORTED_SPECIAL_URL_ACTIONS);
            }

            SpecialUrlHandler handler = new SpecialUrlHandler(config);
            Context handleContext = viewContext;
            // The view context passed in from the request is preferred. The application context is
            // only a fallback, and the click fails if both are null.
            if (viewContext == null) {

                handleContext = AppContextHolder.getInstance().getContext();
            }
            if (handleContext == null) {

                ApiResult result = new ApiResult("", "handleClickSpecialUrl, context is null, click false");
                specialUrlCallback.onResult(result);
            } else {

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickSpecialUrl, start handle special url");
                // The result reaches the caller later through the listener and the wrapper, not
                // through a return value.
                handler.handleUrl(handleContext, clickUrl, false);
            }
        } catch (Throwable ex) {

            // Any Throwable, including errors from configuring or starting the handler, becomes a
            // failure result and a log entry.
            specialUrlCallback.onResult(new ApiResult("", ThrowableMessageFormatter.format("handleClickSpecialUrl, Exception = ", ex)));
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ThrowableMessageFormatter.format("handleClickSpecialUrl, Exception ", ex));
        }
    }

    /**
     * Fills specialUrls and reports whether a key that counts was found. The inline-install URL
     * from the response, the default URL, the deep link and the fallback URL count. The cached
     * inline-install URL and the bundle id are stored but do not count on their own.
     */
    public static boolean configClickSpecialUrl(ComponentContext context, AdResponse responseModel, HashMap<String, String> specialUrls) {
        boolean hasSpecialUrl = false;
        try {

            String cachedInlineInstallUrl = getCachedInlineInstallUrl(context);
            if (!TextUtils.isEmpty(cachedInlineInstallUrl)) {

                // The cached value only seeds the key. A non-empty inline-install URL from the
                // response below overwrites it. For example, cached "A" plus response "B" leaves
                // "B" and returns true, while cached "A" alone leaves "A" and, with no other key,
                // returns false.
                specialUrls.put("clickInlineInstall", cachedInlineInstallUrl);
            }

            if (responseModel.getVideoResponse() != null && !TextUtils.isEmpty(responseModel.
                    getVideoResponse().getClickInlineInstallUrl())) {
                specialUrls.put("clickInlineInstall", responseModel.getVideoResponse().getClickInlineInstallUrl());
                hasSpecialUrl = true;
            }

            if (!TextUtils.isEmpty(responseModel.getDefaultUrl())) {
                specialUrls.put("defaultUrl", responseModel.getDefaultUrl());
                hasSpecialUrl = true;
            }

            if (!TextUtils.isEmpty(responseModel.getBundle())) {
                specialUrls.put("bundleId", responseModel.getBundle());
            }
            if (!TextUtils.isEmpty(responseModel.getDeeplink())) {
                specialUrls.put("clickDeepLinkUrl", responseModel.getDeeplink());
                hasSpecialUrl = true;
            }

            if (!TextUtils.isEmpty(responseModel.getFallbackUrl())) {
                specialUrls.put("clickFallbackUrl", responseModel.getFallbackUrl());
                // The fallback URL returns at once because it is the last key that counts, and the
                // result is true whatever came before.
                return true;
            }
        } catch (Throwable ex) {

            // A failure part-way, such as a null responseModel, keeps the entries already put and
            // returns the flag as it stood at that point.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ThrowableMessageFormatter.format("    >> [ClickHandlerApiProvider] configClickSpecialUrl failed: ", ex));
        }

        return hasSpecialUrl;
    }

    /**
     * Builds a fresh parameter map for a click-through. clickSrcUrl and clickSrcOrt are always
     * put, even if null, while the other keys are only added when non-empty. On an exception the
     * entries put so far are still returned.
     */
    public static HashMap<String, Object> configClickThroughUrl(AdResponse responseModel, String clickUrl) {
        HashMap<String, Object> params = new HashMap<>();

        try {
            params.put("clickSrcUrl", clickUrl);
            if (!TextUtils.isEmpty(responseModel.getLandingPageUrl())) {
                params.put("landingPageUrl", responseModel.getLandingPageUrl());
            }

            if (!TextUtils.isEmpty(responseModel.getBundle())) {
                params.put("inline_install_package", responseModel.getBundle());
            }
            params.put("clickSrcOrt", responseModel.getOrt());
            if (!TextUtils.isEmpty(responseModel.getClickNativeSequence())) {
                params.put("clickAction", responseModel.getClickNativeSequence());
            }

            if (!TextUtils.isEmpty(responseModel.getClickWebViewSequence())) {
                params.put("clickWebViewAction", responseModel.getClickWebViewSequence());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ThrowableMessageFormatter.format("    >> [ClickHandlerApiProvider] configClickThroughUrl failed: ", e));
        }

        return params;
    }

    /**
     * Resolves a click URL to its final target. A still-valid cached result for the same source
     * URL is used first. Otherwise the URL is followed through redirects, or handed over unchanged
     * when redirects are off.
     */
    public final void resolveUrl(
            ComponentContext context, String url, HashMap<String, Object> map, UrlResolveCallback callback)
    {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TextFormatter.concat("resolveUrlAndCheckInline, srcUrl = ", url));

        // The handlers hold the context only through this weak reference, so a pending resolve
        // does not keep the ComponentContext reachable.
        WeakReference<ComponentContext> contextReference = new WeakReference<>(context);
        ResolvedUrlHandler resolvedUrlHandler = new ResolvedUrlHandler(this, contextReference, callback, map);


        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TextFormatter.concat("resolveUrl, srcUrl = ", url));
        String clickUrl = "";
        try {

            if (context == null) {

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedUrl, context is null");
            } else {

                // The cache keys append the source URL to a fixed prefix, so each source URL has
                // its own final URL and its own expiry time.
                String cachedUrl = (String)context.get("click_through_final_url" + url);
                if (TextUtils.isEmpty(cachedUrl)) {

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedUrl, no cached url in ComponentContext");
                } else {

                    Long expireTime = (Long)context.get("click_through_final_url_expire_time" + url);
                    if (expireTime == null) {

                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedUrl, no cached url expired time in ComponentContext");
                    } else if (expireTime < System.currentTimeMillis()) {

                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedUrl, cached url is expired");
                    } else {

                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedUrl, cached url is valid");
                        clickUrl = cachedUrl;
                    }
                }
            }
        } catch (Throwable e) {

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ThrowableMessageFormatter.format("getCachedUrl, Throwable = ", e));
        }

        if (!TextUtils.isEmpty(clickUrl)) {

            resolvedUrlHandler.onResolved(clickUrl);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TextFormatter.concat("resolveUrl, cacheUrl is not empty, use cache, cacheUrl = ", clickUrl));
        } else {
            // These defaults of 10 redirects and 3000 ms apply when no ClickConfig exists or when
            // reading the settings throws before any assignment.
            int redirectTimes = 10;
            long redirectTimeout = 3000L;

            try {
                ClickConfig clickConfig = SettingManager.INSTANCE.getSettings().getClickConfig();
                if (clickConfig != null) {
                    redirectTimes = clickConfig.redirectTimes;
                    redirectTimeout = clickConfig.redirectTimeout;
                    // The flag stored by handleClick switches to the loading timeout only when it
                    // is exactly Boolean true. Removing it afterwards limits it to this one
                    // resolve. A null context throws here after both settings were already taken
                    // from the config, and that partial state is kept.
                    Object clickWithLoading = context.get("click_with_loading");
                    if (clickWithLoading instanceof Boolean && (Boolean)clickWithLoading) {
                        redirectTimeout = clickConfig.loadingRedirectTimeout;
                    }

                    context.remove("click_with_loading");
                }
            } catch (Exception ex) {
                // keep the default redirect settings
            }

            // A configured count of zero or less skips network resolution and treats the source
            // URL as already final.
            if (redirectTimes <= 0) {

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrl, not Resolved Url, handle directly, redirectTimes <= 0");
                resolvedUrlHandler.onResolved(url);
            } else {

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TextFormatter.concat("resolveUrl, start ", url));
                // The redirect result goes to the handler together with the caller's map. The
                // second listener gets the source URL and the weak context reference.
                UrlRedirectResolver.resolve(url, redirectTimes, redirectTimeout, new RedirectResultListener(map, resolvedUrlHandler), new FinalUrlCacheListener(this, contextReference, url));
            }
        }
    }

    /**
     * Returns the cached inline-install URL only while its expiry time has not passed. Every other
     * case returns an empty string rather than null: a null context, a missing or empty value, a
     * missing or past expiry, or a wrong type that throws. Unlike the click-through cache, this
     * key is not tied to a URL.
     */
    public static String getCachedInlineInstallUrl(ComponentContext context) {
        try {
            if (context == null) {

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, context is null");
                return "";
            } else {
                String cachedUrl = (String)context.get("click_inline_install_url");
                if (TextUtils.isEmpty(cachedUrl)) {

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, no cached url in ComponentContext");
                    return "";
                } else {

                    Long expireTime = (Long)context.get("click_inline_install_url_expire_time");
                    if (expireTime == null) {

                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, no cached url expired time in ComponentContext");
                        return "";
                    } else if (expireTime < System.currentTimeMillis()) {

                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, cached url is expired");
                        return "";
                    } else {

                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, cached url is valid");
                        return cachedUrl;
                    }
                }
            }
        } catch (Throwable ex) {

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ThrowableMessageFormatter.format("getCachedInlineInstallUrl, Throwable = ", ex));
            return "";
        }
    }
}
