/*
 * Single process-wide holder of one Settings object; changes to it are seen by every reader.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.setting.model.Settings;

public final class SettingManager {

    public static final SettingManager INSTANCE = new SettingManager();

    private final Settings settings = new Settings();

    private SettingManager() {}

    public Settings getSettings() {
        return settings;
    }
}
