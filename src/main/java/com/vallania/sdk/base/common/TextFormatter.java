/*
 * Concatenates a prefix with any value's string form, so null reads "null".
 */
package com.vallania.sdk.base.common;

public final class TextFormatter {

    private TextFormatter() {}

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }
}
