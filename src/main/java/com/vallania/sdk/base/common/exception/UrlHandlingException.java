/*
 * Checked failure raised when no installed Activity accepts a url's intent.
 */
package com.vallania.sdk.base.common.exception;

/**
 * A url that could not be handled, for instance because no installed app opens it.
 */
public class UrlHandlingException extends Exception {

    public UrlHandlingException(String message) {
        super(message);
    }
}
