/*
 * Defines a single setting, the maximum cache size, and falls back to its default when the
 * configured value is not positive.
 */
package com.telteno.fspms.service.swup.update;

import com.telteno.common.sysconf.Setting;

public enum SwupCacheSetting implements Setting {
    MAX_CACHE_SIZE("fspms.softwareUpdater.cache.maxSize") {
        @Override
        public long validateValue(long value, long defaultValue) {
            // Example: 0 or -1 yields the default 21474836480, while any positive value is kept as
            // is.
            return value > 0 ? value : defaultValue;
        }

        @Override
        public long getLongDefaultValue() {
            // 20G
            return 20L * 1024 * 1024 * 1024;
        }
    };

    private final String settingName;

    SwupCacheSetting(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingName() {
        return settingName;
    }
}
