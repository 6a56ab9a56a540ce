/*
 * Mutable click defaults: a redirect limit of 10, and redirect timeouts of 3000 and 5000.
 */
package com.vallania.sdk.base.common.setting.model.config;

/**
 * How a click url is resolved.
 */
public class ClickConfig {

    public int redirectTimes = 10;
    public long redirectTimeout = 3000L;
    /** Used instead of redirectTimeout when the click shows a loading view. */
    public long loadingRedirectTimeout = 5000L;
}
