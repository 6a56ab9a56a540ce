/*
 * Holds the single ClickConfig, created with its defaults and changed in place.
 */
package com.vallania.sdk.base.common.setting.model;

import com.vallania.sdk.base.common.setting.model.config.ClickConfig;

/**
 * The SDK's settings.
 */
public class Settings {

    private final ClickConfig clickConfig = new ClickConfig();

    public ClickConfig getClickConfig() {
        return clickConfig;
    }
}
