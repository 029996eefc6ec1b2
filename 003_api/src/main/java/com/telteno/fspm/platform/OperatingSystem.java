/*
 * Describes a host's operating system as an immutable value whose factories all end in the
 * seven-argument one. That factory replaces a null or UNKNOWN_TYPE type with a guess from
 * WindowsVersion, and a null or UNKNOWN_ARCH architecture with X86, so getType and getArchitecture
 * never return null or an unknown value. Equality and hashing also cover the edition and service
 * pack, which have no getters. toString hands the whole object to OsLabels, which reads it back
 * through the getters.
 */
package com.telteno.fspm.platform;

import java.util.Objects;

/**
 * Operating system of a host: platform id, version, type, architecture and, for Linux, the
 * distribution. An unknown type is guessed from the Windows version, and an unknown architecture
 * counts as X86.
 */
public final class OperatingSystem {

    public static final int PLATFORM_ID_UNAVAILABLE = 0;
    public static final int PLATFORM_NT = 1;
    public static final int PLATFORM_W9X = 2;
    public static final int PLATFORM_SOLARIS = 3;
    public static final int PLATFORM_LINUX = 4;
    public static final int PLATFORM_HPUX = 5;
    public static final int PLATFORM_MAC = 6;

    private final int id;
    private final String version;
    private final OsType type;
    private final Architecture architecture;
    /**
     * Read only by equals and hashCode, together with servicePackVersion.
     */
    private final WindowsEdition windowsEdition;
    private final String servicePackVersion;
    private final String distribution;

    private OperatingSystem(int id, String version, OsType type, Architecture architecture,
                            WindowsEdition windowsEdition, String servicePackVersion, String distribution) {
        this.id = id;
        this.version = version;
        this.type = type;
        this.architecture = architecture;
        this.windowsEdition = windowsEdition;
        this.servicePackVersion = servicePackVersion;
        // Never null: Host serializes it with writeUTF and OsRepository matches it with "=".
        this.distribution = distribution == null ? "" : distribution;
    }

    /**
     * Shorthand with no edition, service pack or distribution; the constructor turns the missing
     * distribution into the empty string.
     */
    public static OperatingSystem operatingSystem(int id, String version, OsType type, Architecture architecture) {
        return operatingSystem(id, version, type, architecture, WindowsEdition.PRODUCT_UNDEFINED, null, null);
    }

    /**
     * Like the four-argument form but keeps the distribution, which OsLabels shows in place of the
     * version for PLATFORM_LINUX.
     */
    public static OperatingSystem operatingSystem(int id, String version, OsType type, Architecture architecture,
                                                  String distribution) {
        return operatingSystem(id, version, type, architecture, WindowsEdition.PRODUCT_UNDEFINED, null, distribution);
    }

    public static OperatingSystem operatingSystem(int id, String version, OsType type, Architecture architecture,
                                                  WindowsEdition windowsEdition, String servicePackVersion,
                                                  String distribution) {
        // The type is resolved here, before construction, so an instance built from status with
        // type 0 comes out as SERVER or WORKSTATION. For example, PLATFORM_NT with version "6.1"
        // and no type becomes WORKSTATION, because WindowsVersion maps 6.1 without a server type
        // to Windows 7.
        OsType knownType = type == null || type == OsType.UNKNOWN_TYPE ? guessType(id, version) : type;
        Architecture knownArchitecture = architecture == null || architecture == Architecture.UNKNOWN_ARCH
                ? Architecture.X86 : architecture;
        return new OperatingSystem(id, version, knownType, knownArchitecture, windowsEdition, servicePackVersion,
                distribution);
    }

    /**
     * Only Windows 2000 Server, 2003 and the 2008/2012 server versions can be told from their
     * version alone; everything else is taken for a workstation.
     */
    private static OsType guessType(int id, String version) {
        // A null type makes WindowsVersion treat the host as a non-server, so "5.2" gives WIN_2003
        // and then SERVER, while "6.0" gives WIN_VISTA and then WORKSTATION. A null result, for
        // example for a non-Windows id, also ends as WORKSTATION.
        WindowsVersion windowsVersion = WindowsVersion.of(id, version, null);
        return windowsVersion != null && windowsVersion.isServer() ? OsType.SERVER : OsType.WORKSTATION;
    }

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public OsType getType() {
        return type;
    }

    public Architecture getArchitecture() {
        return architecture;
    }

    public String getDistribution() {
        return distribution;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OperatingSystem that = (OperatingSystem) o;
        // Compares the resolved type and architecture, so an instance built with UNKNOWN_TYPE
        // equals one built with the type that was guessed for it. A null version equals an empty
        // one.
        return id == that.id && type == that.type && architecture == that.architecture
                && Objects.equals(emptyToNull(version), emptyToNull(that.version))
                && windowsEdition == that.windowsEdition
                && Objects.equals(servicePackVersion, that.servicePackVersion)
                && Objects.equals(distribution, that.distribution);
    }

    @Override
    public int hashCode() {
        // The version goes through emptyToNull here just as in equals, so a null and an empty
        // version hash alike.
        return Objects.hash(id, emptyToNull(version), type, architecture, windowsEdition, servicePackVersion,
                distribution);
    }

    /**
     * The display name, see OsLabels.
     */
    @Override
    public String toString() {
        return OsLabels.osLabelFor(this);
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
