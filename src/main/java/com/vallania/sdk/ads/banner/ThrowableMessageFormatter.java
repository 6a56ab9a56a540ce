/*
 * Joins the two by string concatenation with no separator, so a null argument becomes "null".
 */
package com.vallania.sdk.ads.banner;

/**
 * Joins a log message and a throwable into one String.
 */
public final class ThrowableMessageFormatter {

    private ThrowableMessageFormatter() {}

    public static String format(String message, Throwable throwable) {
        return message + throwable;
    }
}
