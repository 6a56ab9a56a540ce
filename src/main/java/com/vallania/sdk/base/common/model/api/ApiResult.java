/*
 * Click outcome carried to callbacks. The first constructor builds a failure, with action and
 * finalUrl null. The second builds a success, with errorMessage null. duration is the only mutable
 * field, so a wrapper can fill it in after construction.
 */
package com.vallania.sdk.base.common.model.api;

/**
 * The outcome of an api call: a failure with its message, or a success with the action taken.
 */
public class ApiResult {

    public final boolean success;
    public final String action;
    public final String url;
    public final String finalUrl;
    public final String errorMessage;
    /** Milliseconds from the start of the call to this result. */
    public long duration;

    public ApiResult(String url, String errorMessage) {
        this.success = false;
        this.action = null;
        this.url = url;
        this.finalUrl = null;
        this.errorMessage = errorMessage;
    }

    public ApiResult(String action, String url, String finalUrl, long duration) {
        this.success = true;
        this.action = action;
        this.url = url;
        this.finalUrl = finalUrl;
        this.errorMessage = null;
        this.duration = duration;
    }
}
