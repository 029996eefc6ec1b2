package com.telteno.fspms.api.mib;

import java.util.Set;

/**
 * Status OIDs of the management agent describing the host.
 */
public final class FsmaOids {

    /**
     * Platform id, version, type, architecture and distribution of the operating system.
     */
    public static final Set<String> PLATFORM_OIDS = Set.of(
            "1.3.6.1.4.1.2213.11.2.90.4",
            "1.3.6.1.4.1.2213.11.2.90.5",
            "1.3.6.1.4.1.2213.11.2.90.20",
            "1.3.6.1.4.1.2213.11.2.90.30",
            "1.3.6.1.4.1.2213.11.2.90.55");

    /**
     * WINS name, DNS names and IP addresses, from which the display name is made.
     */
    public static final Set<String> DISPLAY_NAME_OIDS = Set.of(
            "1.3.6.1.4.1.2213.11.2.90.6",
            "1.3.6.1.4.1.2213.11.2.90.7",
            "1.3.6.1.4.1.2213.11.2.90.8");

    /**
     * Holds constants only. The Set.of sets are immutable and have no fixed iteration order, so
     * callers must not rely on one.
     */
    private FsmaOids() {
    }
}
