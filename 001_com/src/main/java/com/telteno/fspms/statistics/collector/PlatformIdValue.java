package com.telteno.fspms.statistics.collector;

import com.telteno.fspm.platform.OperatingSystem;

import java.util.Locale;

/**
 * Reports the platform id of the operating system the server runs on, as the hosts report theirs
 * (OperatingSystem.PLATFORM_NT, PLATFORM_LINUX, ...); null on an operating system without one.
 */
public final class PlatformIdValue implements ItemValue {

    @Override
    public String getValue() {
        // Lower-casing with Locale.ROOT keeps matching independent of the default locale. An unset
        // property gives "", so the method returns null instead of throwing.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.startsWith("windows")) {
            return String.valueOf(OperatingSystem.PLATFORM_NT);
        } else if (osName.startsWith("linux")) {
            return String.valueOf(OperatingSystem.PLATFORM_LINUX);
        } else if (osName.startsWith("mac")) {
            return String.valueOf(OperatingSystem.PLATFORM_MAC);
        } else if (osName.startsWith("sunos") || osName.startsWith("solaris")) {
            return String.valueOf(OperatingSystem.PLATFORM_SOLARIS);
        } else if (osName.startsWith("hp-ux")) {
            return String.valueOf(OperatingSystem.PLATFORM_HPUX);
        }
        // Any other operating system reports no value.
        return null;
    }

}
