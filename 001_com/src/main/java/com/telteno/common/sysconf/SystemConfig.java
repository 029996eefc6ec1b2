package com.telteno.common.sysconf;

import java.util.function.Supplier;

/**
 * Persistent name/value configuration of the system. Values are strings; a null value means the
 * setting is not set.
 */
public interface SystemConfig {

    String getSetting(Setting setting);

    /**
     * Stores the value, or removes the setting when the value is null.
     */
    void setSetting(Setting setting, String value);

    /**
     * The stored number checked by {@link Setting#validateValue}, or the default when the setting
     * is missing or not a number.
     */
    default long getLongSetting(Setting setting, long defaultValue) {
        final String value = getSetting(setting);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed: " 42 " reads as 42, while "4.2" gives the
            // default.
            return setting.validateValue(Long.parseLong(value.trim()), defaultValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Uses the setting's own default, which is 0 unless the setting overrides getLongDefaultValue.
     */
    default long getLongSetting(Setting setting) {
        return getLongSetting(setting, setting.getLongDefaultValue());
    }

    default int getIntSetting(Setting setting, int defaultValue) {
        // A narrowing cast: a stored value outside the int range wraps, e.g. 4294967297 reads as
        // 1.
        return (int) getLongSetting(setting, defaultValue);
    }

    default void setLongSetting(Setting setting, long value) {
        setSetting(setting, Long.toString(value));
    }

    // Forms taking the setting name as a function, for Kotlin lambdas.

    default void setSetting(Supplier<String> settingName, String value) {
        // The cast makes the supplier a Setting lambda, so these forms share the Setting logic,
        // including the default validateValue.
        setSetting((Setting) settingName::get, value);
    }

    default long getLongSetting(Supplier<String> settingName, long defaultValue) {
        return getLongSetting((Setting) settingName::get, defaultValue);
    }

    default int getIntSetting(Supplier<String> settingName, int defaultValue) {
        return getIntSetting((Setting) settingName::get, defaultValue);
    }
}
