/*
 * Names the four system-config keys holding the syslog forwarding settings; each key is its
 * lower-case name prefixed with "syslog.", e.g. "syslog.host".
 */
package com.telteno.fspms.service.syslog;

import com.telteno.common.sysconf.Setting;

public enum AlertForwardingSetting implements Setting {
    ENABLED("enabled"),
    PROTOCOL("protocol"),
    HOST("host"),
    FORMAT("format");

    private final String settingName;

    AlertForwardingSetting(final String settingName) {
        this.settingName = settingName;
    }

    @Override
    public String getSettingName() {
        return "syslog." + settingName;
    }
}
