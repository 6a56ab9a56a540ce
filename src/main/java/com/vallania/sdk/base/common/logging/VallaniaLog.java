/*
 * Logs under one tag. Non-Throwable arguments are joined with single spaces into the message, and
 * a Throwable argument is passed separately. CUSTOM_WITH_THROWABLE logs at warn level and every
 * other event at debug level.
 */
package com.vallania.sdk.base.common.logging;

import android.util.Log;

/**
 * The SDK's logger: the arguments are joined into one message for android.util.Log, and a
 * Throwable argument is logged as the throwable.
 */
public final class VallaniaLog {

    private static final String TAG = "VallaniaSDK";

    public enum AdLogEvent {
        CUSTOM,
        CUSTOM_WITH_THROWABLE
    }

    private VallaniaLog() {}

    public static void log(AdLogEvent event, Object... args) {
        StringBuilder message = new StringBuilder();
        Throwable throwable = null;
        for (Object arg : args) {
            // When several Throwables are passed, the last one is the one logged. For example,
            // log(CUSTOM, "a", e, "b") writes "a b" at debug level with e.
            if (arg instanceof Throwable) {
                throwable = (Throwable) arg;
            } else {
                if (message.length() > 0) message.append(' ');
                // A null argument is appended as "null".
                message.append(arg);
            }
        }
        if (event == AdLogEvent.CUSTOM_WITH_THROWABLE) {
            Log.w(TAG, message.toString(), throwable);
        } else {
            Log.d(TAG, message.toString(), throwable);
        }
    }
}
