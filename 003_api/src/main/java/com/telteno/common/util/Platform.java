/*
 * Maps the JVM's os.name property to one of five families. The value is computed once when the
 * class is loaded and returned by currentPlatform from then on.
 */
package com.telteno.common.util;

import java.util.Locale;

/**
 * The operating system family the JVM runs on.
 */
public enum Platform {
    WINDOWS,
    LINUX,
    MAC_OS,
    OTHER_UNIX,
    OTHER;

    /**
     * A missing os.name becomes "", which detect maps to OTHER.
     */
    private static final Platform CURRENT = detect(System.getProperty("os.name", ""));

    public static Platform currentPlatform() {
        return CURRENT;
    }

    public boolean isWindows() {
        return this == WINDOWS;
    }

    public boolean isUnix() {
        return this == LINUX || this == MAC_OS || this == OTHER_UNIX;
    }

    /**
     * ".exe" on Windows, "" elsewhere.
     */
    public String getExecutableSuffix() {
        return isWindows() ? ".exe" : "";
    }

    static Platform detect(String osName) {
        // The ROOT locale keeps lowercasing independent of the default locale.
        String name = osName.toLowerCase(Locale.ROOT);
        // The checks run in order on prefixes and then substrings, e.g. "Windows 10" gives
        // WINDOWS, "Mac OS X" gives MAC_OS, "FreeBSD" gives OTHER_UNIX.
        if (name.startsWith("windows")) {
            return WINDOWS;
        } else if (name.startsWith("linux")) {
            return LINUX;
        } else if (name.startsWith("mac")) {
            return MAC_OS;
        } else if (name.contains("bsd") || name.contains("sunos") || name.contains("solaris")
                || name.contains("aix") || name.contains("hp-ux")) {
            return OTHER_UNIX;
        }
        return OTHER;
    }
}
