/*
 * Walks the configured actions in order and looks up each one's url in the special url map. It
 * skips actions with no url or a url the action declines, and fires an ACTION_VIEW intent for the
 * rest. The first url that starts an Activity ends the walk with onSuccess; if none does,
 * onFailure follows. The listener therefore hears exactly one outcome per handleUrl call.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.exception.UrlHandlingException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.IntentUtils;

/**
 * Tries the configured actions in order on their special urls; the first url that an installed
 * app opens wins.
 */
public class SpecialUrlHandler {

    public interface Listener {
        void onSuccess(UrlAction action, String url);

        void onFailure(String message);
    }

    private final SpecialUrlConfig config;

    public SpecialUrlHandler(SpecialUrlConfig config) {
        this.config = config;
    }

    /**
     * clickUrl and fromUserInteraction only appear in the log. config.specialUrls and
     * config.listener must be set, and an empty action list goes straight to onFailure.
     */
    public void handleUrl(Context context, String clickUrl, boolean fromUserInteraction) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SpecialUrlHandler handleUrl, clickUrl = " + clickUrl
                + ", fromUserInteraction = " + fromUserInteraction + ", actions = " + config.actions);
        for (UrlAction action : config.actions) {
            String url = config.specialUrls.get(action.specialUrlKey);
            // An action whose key is missing, or maps to an empty url, is skipped without a log
            // entry.
            if (TextUtils.isEmpty(url)) continue;
            Uri uri = Uri.parse(url);
            if (!action.shouldTryHandlingUrl(uri)) continue;
            try {
                IntentUtils.startActivity(context, new Intent(Intent.ACTION_VIEW, uri),
                        "Unable to handle " + action + " url: " + url);
                config.listener.onSuccess(action, url);
                return;
            } catch (UrlHandlingException e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SpecialUrlHandler " + e.getMessage());
            }
        }
        config.listener.onFailure("no special url could be opened, actions = " + config.actions);
    }
}
