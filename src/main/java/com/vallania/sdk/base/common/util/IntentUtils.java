/*
 * Starts Activities for url intents and turns a missing handler into a checked
 * UrlHandlingException.
 */
package com.vallania.sdk.base.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.vallania.sdk.base.common.exception.UrlHandlingException;

public final class IntentUtils {

    private IntentUtils() {}

    /**
     * Starts the Activity; throws with the given message when no installed app takes the intent.
     */
    public static void startActivity(Context context, Intent intent, String errorMessage) throws UrlHandlingException {
        // A Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an Activity. The
        // flag is added to the caller's intent itself.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new UrlHandlingException(errorMessage);
        }
    }
}
