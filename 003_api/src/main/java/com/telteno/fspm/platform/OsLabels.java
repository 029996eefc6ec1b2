/*
 * Builds the display name of an OperatingSystem from its platform id. Windows ids go through
 * WindowsVersion, and Linux shows the distribution when there is one. Solaris, HP-UX and macOS get
 * a fixed name followed by the version, and any other id gives "Unknown".
 */
package com.telteno.fspm.platform;

/**
 * Display names of operating systems, for example "Windows 7", "Windows Server 2012 R2" or
 * "Linux (Ubuntu 20.04)".
 */
public final class OsLabels {

    private OsLabels() {
    }

    public static String osLabelFor(OperatingSystem os) {
        // A null version becomes empty so that withVersion prints the bare name, such as "Solaris"
        // rather than "Solaris null".
        String version = os.getVersion() == null ? "" : os.getVersion();
        switch (os.getId()) {
            case OperatingSystem.PLATFORM_NT:
            case OperatingSystem.PLATFORM_W9X:
                WindowsVersion windowsVersion = WindowsVersion.of(os.getId(), version, os.getType());
                if (windowsVersion != null) {
                    return windowsVersion.getLabel();
                }
                // Used when WindowsVersion knows no release; for example, a server on NT version
                // "10.0.20348" gives "Windows Server 10.0.20348".
                return withVersion(OsType.isServer(os.getType()) ? "Windows Server" : "Windows", version);
            case OperatingSystem.PLATFORM_LINUX:
                String distribution = os.getDistribution();
                return distribution == null || distribution.isEmpty() ? withVersion("Linux", version)
                        : "Linux (" + distribution + ")";
            case OperatingSystem.PLATFORM_SOLARIS:
                return withVersion("Solaris", version);
            case OperatingSystem.PLATFORM_HPUX:
                return withVersion("HP-UX", version);
            case OperatingSystem.PLATFORM_MAC:
                return withVersion("macOS", version);
            default:
                return "Unknown";
        }
    }

    private static String withVersion(String name, String version) {
        return version.isEmpty() ? name : name + " " + version;
    }
}
