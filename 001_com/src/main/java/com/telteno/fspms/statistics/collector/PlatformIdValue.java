package com.telteno.fspms.statistics.collector;

import java.util.Locale;

/**
 * Reports the operating system family the server runs on: "windows", "linux" or "mac", otherwise
 * the lower-cased os.name.
 */
public final class PlatformIdValue implements ItemValue {

    @Override
    public String getValue() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        for (String platform : new String[]{"windows", "linux", "mac"}) {
            if (osName.startsWith(platform)) {
                return platform;
            }
        }
        return osName.isEmpty() ? null : osName;
    }

}
