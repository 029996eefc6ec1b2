/*
 * Maps a platform id, a version string and an OS type to a Windows release with a display label
 * and a server flag. The lookup method of is called by OsLabels for names and by OperatingSystem
 * to guess a missing type. Matching is by string prefix, so anything after the major and minor
 * version is ignored except for 10.0 servers.
 */
package com.telteno.fspm.platform;

/**
 * Windows releases, told apart by platform, version prefix and whether the host is a server.
 */
enum WindowsVersion {
    WIN_95("Windows 95", false),
    WIN_98("Windows 98", false),
    WIN_ME("Windows ME", false),
    WIN_2K("Windows 2000", false),
    WIN_2K_SERVER("Windows 2000 Server", true),
    WIN_XP("Windows XP", false),
    WIN_XP_64("Windows XP x64", false),
    WIN_2003("Windows Server 2003", true),
    WIN_VISTA("Windows Vista", false),
    WIN_2008("Windows Server 2008", true),
    WIN_7("Windows 7", false),
    WIN_2008_R2("Windows Server 2008 R2", true),
    WIN_8("Windows 8", false),
    WIN_2012("Windows Server 2012", true),
    WIN_8_1("Windows 8.1", false),
    WIN_2012_R2("Windows Server 2012 R2", true),
    WIN_10("Windows 10", false),
    WIN_2016("Windows Server 2016", true),
    WIN_2019("Windows Server 2019", true);

    private final String label;
    private final boolean server;

    WindowsVersion(String label, boolean server) {
        this.label = label;
        this.server = server;
    }

    String getLabel() {
        return label;
    }

    boolean isServer() {
        return server;
    }

    /**
     * The release, or null when the platform is not Windows or the version is not known. With a
     * null type only the releases that exist as server versions alone are taken for servers.
     */
    static WindowsVersion of(int platformId, String version, OsType type) {
        String v = version == null ? "" : version;
        // Domain controllers count as servers here, and a null type does not.
        boolean server = OsType.isServer(type);
        if (platformId == OperatingSystem.PLATFORM_W9X) {
            return v.startsWith("4.0") ? WIN_95 : v.startsWith("4.1") ? WIN_98 : v.startsWith("4.9") ? WIN_ME : null;
        }
        if (platformId != OperatingSystem.PLATFORM_NT) {
            return null;
        }
        if (v.startsWith("5.0")) {
            return server ? WIN_2K_SERVER : WIN_2K;
        } else if (v.startsWith("5.1")) {
            return WIN_XP;
        } else if (v.startsWith("5.2")) {
            // Only an explicit WORKSTATION gives XP x64; UNKNOWN_TYPE, null, servers and domain
            // controllers all give Server 2003.
            return type == OsType.WORKSTATION ? WIN_XP_64 : WIN_2003;
        } else if (v.startsWith("6.0")) {
            return server ? WIN_2008 : WIN_VISTA;
        } else if (v.startsWith("6.1")) {
            return server ? WIN_2008_R2 : WIN_7;
        } else if (v.startsWith("6.2")) {
            return server ? WIN_2012 : WIN_8;
        } else if (v.startsWith("6.3")) {
            return server ? WIN_2012_R2 : WIN_8_1;
        } else if (v.startsWith("10.0")) {
            if (!server) {
                return WIN_10;
            }
            // Server releases on 10.0 differ only by build, so "10.0.17763.1" gives WIN_2019. Any
            // other server build gives null, and OsLabels then uses its generic server label.
            return v.startsWith("10.0.14393") ? WIN_2016 : v.startsWith("10.0.17763") ? WIN_2019 : null;
        }
        return null;
    }
}
