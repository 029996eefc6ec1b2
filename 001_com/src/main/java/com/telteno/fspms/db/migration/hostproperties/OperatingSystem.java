/*
 * Describes a host operating system as a value: platform id, version string, role, architecture,
 * Windows edition, service pack and distribution. Instances come only from the operatingSystem
 * factories. These guess a missing or unknown role from the platform and version and store null,
 * UNKNOWN_ARCH and X86 all as X86. For NT they also hand back a shared CACHED_OSES entry when
 * every field matches and the distribution is null. getExtendedPlatformId maps a platform id,
 * version prefix and role to one of the extended Windows codes, and guessType reads that code back
 * into a role. equals and hashCode cover every field except the lazily set platformName.
 */
package com.telteno.fspms.db.migration.hostproperties;

import com.telteno.common.lang.ObjectUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents operating system of the host.
 */
public final class OperatingSystem implements Comparable<OperatingSystem> {

    // Platform IDs
    public static final int PLATFORM_ID_UNAVAILABLE = 0;
    public static final int PLATFORM_NT = 1;
    public static final int PLATFORM_W9X = 2;
    public static final int PLATFORM_SOLARIS = 3;
    public static final int PLATFORM_LINUX = 4;
    public static final int PLATFORM_HPUX = 5;
    public static final int PLATFORM_MAC = 6;
    /**
     * These two bound the range 1 to 6 that isUnknownPlatform treats as known.
     */
    public static final int FIRST_KNOWN_PLATFORM = PLATFORM_NT;
    public static final int LAST_KNOWN_PLATFORM = PLATFORM_MAC;

    // Extended Platform IDs
    public static final int STANDARD = 0;
    public static final int WIN_2K = 1;
    public static final int WIN_2K_SERVER = 2;
    public static final int WIN_XP = 3;
    /**
     * The codes do not follow release order: WIN_XP_64 is 17, above WIN_10 at 16, so treat them as
     * labels, not a ranking.
     */
    public static final int WIN_XP_64 = 17;
    public static final int WIN_2003 = 4;
    public static final int WIN_95 = 5;
    public static final int WIN_98 = 6;
    public static final int WIN_ME = 7;
    public static final int WIN_VISTA = 8;
    public static final int WIN_2008 = 9;
    public static final int WIN_2008_R2 = 10;
    public static final int WIN_7 = 11;
    public static final int WIN_2012 = 12;
    public static final int WIN_8 = 13;
    public static final int WIN_2012_R2 = 14;
    public static final int WIN_8_1 = 15;
    public static final int WIN_10 = 16;
    public static final int WIN_2016 = 18;
    public static final int WIN_2019 = 19;

    /**
     * Standard platform id exactly as given to the factory; it is not checked against the known
     * range.
     */
    private final int id;

    private final String version;

    /**
     * Never null for instances from the factory or the cache, because a null or UNKNOWN_TYPE input
     * is replaced by a guessed role.
     */
    private final OsType type;

    /**
     * Never null for instances from the factory or the cache, because null is replaced by X86.
     */
    private final Architecture arch;

    private final WindowsEdition windowsEdition;

    private final String servicePackVersion;

    private final String distribution;

    /**
     * Filled lazily by toString and left out of equals, hashCode and the field comparison in
     * compareTo.
     */
    private transient String platformName;

    // Shared instances for common Windows versions, returned by operatingSystem(...) on a match
    private static final OperatingSystem[] CACHED_OSES = {
        new OperatingSystem(PLATFORM_NT, "5.1", OsType.WORKSTATION, Architecture.X86, WindowsEdition.PRODUCT_UNDEFINED, null, null),  // MS Windows XP
        new OperatingSystem(PLATFORM_NT, "5.2", OsType.DOMAIN_CONTROLLER, Architecture.X86, WindowsEdition.PRODUCT_UNDEFINED, null, null),    //MS Windows 2003 Server
        new OperatingSystem(PLATFORM_NT, "5.2", OsType.SERVER, Architecture.X86, WindowsEdition.PRODUCT_UNDEFINED, null, null),   //MS Windows 2003 Non-Controller
        new OperatingSystem(PLATFORM_NT, "5.2", OsType.DOMAIN_CONTROLLER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),    //MS Windows 2003 Server x64
        new OperatingSystem(PLATFORM_NT, "5.2", OsType.SERVER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),   //MS Windows 2003 Non-Controller x64
        new OperatingSystem(PLATFORM_NT, "6.0", OsType.WORKSTATION, Architecture.X86, WindowsEdition.PRODUCT_UNDEFINED, null, null),  // MS Windows Vista
        new OperatingSystem(PLATFORM_NT, "6.0", OsType.WORKSTATION, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),  // MS Windows Vista 64 bit
        new OperatingSystem(PLATFORM_NT, "6.0", OsType.DOMAIN_CONTROLLER, Architecture.X86, WindowsEdition.PRODUCT_UNDEFINED, null, null),    //MS Windows 2008 Server
        new OperatingSystem(PLATFORM_NT, "6.0", OsType.SERVER, Architecture.X86, WindowsEdition.PRODUCT_UNDEFINED, null, null),   //MS Windows 2008 Non-Controller
        new OperatingSystem(PLATFORM_NT, "6.0", OsType.DOMAIN_CONTROLLER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),    //MS Windows 2008 Server x64
        new OperatingSystem(PLATFORM_NT, "6.0", OsType.SERVER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),   //MS Windows 2008 Non-Controller x64
        new OperatingSystem(PLATFORM_NT, "6.1", OsType.WORKSTATION, Architecture.X86, WindowsEdition.PRODUCT_UNDEFINED, null, null),  // MS Windows 7 32 bit
        new OperatingSystem(PLATFORM_NT, "6.1", OsType.WORKSTATION, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),  //MS Windows 7 64 bit
        new OperatingSystem(PLATFORM_NT, "6.1", OsType.DOMAIN_CONTROLLER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),
        new OperatingSystem(PLATFORM_NT, "6.1", OsType.SERVER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null), //MS Windows Server 2008 R2 64 bit
        new OperatingSystem(PLATFORM_NT, "6.2", OsType.WORKSTATION, Architecture.X86, WindowsEdition.PRODUCT_UNDEFINED, null, null),  // MS Windows 8
        new OperatingSystem(PLATFORM_NT, "6.2", OsType.WORKSTATION, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),  // MS Windows 8 64 bit
        new OperatingSystem(PLATFORM_NT, "6.2", OsType.DOMAIN_CONTROLLER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),
        new OperatingSystem(PLATFORM_NT, "6.2", OsType.SERVER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),
        new OperatingSystem(PLATFORM_NT, "6.3", OsType.WORKSTATION, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),  // MS Windows 8.1
        new OperatingSystem(PLATFORM_NT, "6.3", OsType.DOMAIN_CONTROLLER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),
        new OperatingSystem(PLATFORM_NT, "10.0", OsType.WORKSTATION, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null), // MS Windows 10
        new OperatingSystem(PLATFORM_NT, "10.0", OsType.DOMAIN_CONTROLLER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null),
        new OperatingSystem(PLATFORM_NT, "10.0.14393", OsType.SERVER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null), // MS Windows Server 2016
        new OperatingSystem(PLATFORM_NT, "10.0.17763", OsType.SERVER, Architecture.X64, WindowsEdition.PRODUCT_UNDEFINED, null, null), // MS Windows Server 2019
    };

    public static boolean isUnknownPlatform(int platformId) {
        // Both 0 (unavailable) and any id above 6 count as unknown.
        return platformId < FIRST_KNOWN_PLATFORM || platformId > LAST_KNOWN_PLATFORM;
    }


    /**
     * Returns extended platform ID based on standard platform re-interpreting it using additional parameters.
     * Currently known extended platforms are only Windows specific.
     *
     * @param id      standard platform ID
     * @param version major version
     * @param type    operating system type
     * @return extended platform ID
     */
    public static int getExtendedPlatformId(final int id, String version, final OsType type) {
        // A null version is read as empty, which matches no prefix and so yields
        // PLATFORM_ID_UNAVAILABLE.
        if (version == null) {
            version = "";
        }
        switch (id) {
            case PLATFORM_NT:
                // Versions are matched by prefix, so "6.1.7601" is treated as 6.1; for most
                // releases the role then chooses between the server and the desktop code.
                if (version.startsWith("5.0")) {
                    return OsType.isServer(type) ? WIN_2K_SERVER : WIN_2K;
                } else if (version.startsWith("5.1")) {
                    return WIN_XP;
                } else if (type == OsType.WORKSTATION && version.startsWith("5.2")) {
                    return WIN_XP_64;
                } else if (version.startsWith("5.2")) {
                    return WIN_2003;
                } else if (version.startsWith("6.0")) {
                    return OsType.isServer(type) ? WIN_2008 : WIN_VISTA;
                } else if (version.startsWith("6.1")) {
                    return OsType.isServer(type) ? WIN_2008_R2 : WIN_7;
                } else if (version.startsWith("6.2")) {
                    return OsType.isServer(type) ? WIN_2012 : WIN_8;
                } else if (version.startsWith("6.3")) {
                    return OsType.isServer(type) ? WIN_2012_R2 : WIN_8_1;
                } else if (version.startsWith("10.0")) {
                    // A workstation on 10.0 is WIN_10 for any build; a server is WIN_2016 for
                    // build 14393, WIN_2019 for 17763, and PLATFORM_ID_UNAVAILABLE for any other
                    // build.
                    return !OsType.isServer(type) ? WIN_10 :
                        version.startsWith("10.0.14393") ? WIN_2016 :
                        version.startsWith("10.0.17763") ? WIN_2019 :
                        PLATFORM_ID_UNAVAILABLE;
                }
                // An NT version that matches no prefix leaves the switch and gets
                // PLATFORM_ID_UNAVAILABLE, as does every platform other than NT and W9X.
                break;
            case PLATFORM_W9X:
                // W9X releases are told apart by version prefix alone; the role is ignored.
                if (version.startsWith("4.0")) {
                    return WIN_95;
                } else if (version.startsWith("4.1")) {
                    return WIN_98;
                } else if (version.startsWith("4.9")) {
                    return WIN_ME;
                }
                break;
        }
        return PLATFORM_ID_UNAVAILABLE;
    }

    private static boolean isUnusualArch(Architecture arch) {
        // Only X64 and ITANIUM count as unusual and are kept by the factory; everything else is
        // stored as X86.
        return arch != null && arch != Architecture.UNKNOWN_ARCH && arch != Architecture.X86;

    }

    public static OperatingSystem operatingSystem(
        final int id, final String version, final OsType type,
        final Architecture arch) {

        // PRODUCT_UNDEFINED and a null service pack are the values every CACHED_OSES entry holds,
        // so NT calls through this overload can get a cached instance back.
        return operatingSystem(id, version, type, arch, WindowsEdition.PRODUCT_UNDEFINED, null);
    }

    public static OperatingSystem operatingSystem(
        final int id, final String version, final OsType type,
        final Architecture arch, final WindowsEdition windowsEdition,
        final String servicePackVersion) {

        return operatingSystem(id, version, type, arch, windowsEdition, servicePackVersion, null);
    }

    public static OperatingSystem operatingSystem(
        final int id, final String version, final OsType origType,
        final Architecture origArch, final WindowsEdition windowsEdition,
        final String servicePackVersion, String distribution) {

        // A role is guessed only when none is known; e.g. id NT with "5.2.3790" and a null type
        // gives WIN_2003 and so SERVER, while "6.1" gives WIN_7 and so WORKSTATION.
        final OsType type = origType == null || origType == OsType.UNKNOWN_TYPE ? guessType(id, version) : origType;
        // Normalising before the cache lookup lets null or UNKNOWN_ARCH input match the X86
        // entries; e.g. NT, "6.0", WORKSTATION and a null arch return the cached X86 Vista
        // instance.
        final Architecture arch = isUnusualArch(origArch) ? origArch : Architecture.X86;


        // Cached instances are reused only for NT. The match is by exact version and a null
        // distribution, so "5.1.2600" does not match the "5.1" entry and keeps its own version.
        if (id == PLATFORM_NT) {
            for (OperatingSystem os : CACHED_OSES) {
                // The first matching entry wins.
                if (os.type == type && os.arch == arch && StringUtils.equals(version, os.version)
                    && distribution == null
                    && os.windowsEdition == windowsEdition
                    && ObjectUtils.equal(os.servicePackVersion, servicePackVersion)) {

                    // A shared instance can be handed out because its value fields are final;
                    // platformName is set later, but only ever to the same value.
                    return os;
                }
            }
        }

        // Non-NT ids, a non-null distribution or any combination not in the cache get a fresh
        // instance, holding the guessed role and the normalised architecture.
        return new OperatingSystem(id, version, type, arch, windowsEdition, servicePackVersion, distribution);
    }

    /**
     * @noinspection IfStatementWithTooManyBranches, MethodWithMultipleReturnPoints
     */
    private static OsType guessType(final int id, final String version) {
        // With a null role, each release that has both a server and a desktop code resolves to the
        // desktop one, so among NT versions only a 5.2 prefix leads to SERVER here.
        final int extendedPlatformId = getExtendedPlatformId(id, version, null);

        switch (extendedPlatformId) {
            case WIN_2008:
            case WIN_2008_R2:
            case WIN_2012:
            case WIN_2012_R2:
            case WIN_2016:
            case WIN_2019:
            case WIN_2003:
            case WIN_2K_SERVER:
                return OsType.SERVER;

            case WIN_98:
            case WIN_95:
            // STANDARD shares the value 0 with PLATFORM_ID_UNAVAILABLE, so any version that
            // getExtendedPlatformId cannot place is guessed to be WORKSTATION. That includes
            // non-Windows platforms and a null version.
            case STANDARD:
            case WIN_ME:
            case WIN_2K:
            case WIN_XP:
            case WIN_VISTA:
            case WIN_7:
            case WIN_8:
            case WIN_8_1:
            case WIN_10:
            case WIN_XP_64:
                return OsType.WORKSTATION;

            default:
                throw new RuntimeException("unknown extended platform ID: " + extendedPlatformId);
        }
    }

    private OperatingSystem(
        final int id,
        final String version,
        final OsType type,
        final Architecture arch,
        final WindowsEdition windowsEdition,
        final String servicePackVersion,
        final String distribution) {

        this.id = id;
        this.version = version;
        this.type = type;
        this.arch = arch;
        this.windowsEdition = windowsEdition;
        this.servicePackVersion = servicePackVersion;
        this.distribution = distribution;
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
        return arch;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final OperatingSystem that = (OperatingSystem) o;
        return id == that.id && arch == that.arch && type == that.type
            && ObjectUtils.equal(com.telteno.common.lang.StringUtils.normalizeEmptyToNull(this.version),
                com.telteno.common.lang.StringUtils.normalizeEmptyToNull(that.version))
            && (windowsEdition == that.windowsEdition) && ObjectUtils.equal(servicePackVersion, that.servicePackVersion)
            && ObjectUtils.equal(distribution, that.distribution);
    }

    @Override
    public int hashCode() {
        // Mixes the same seven fields as equals by multiplying by 31 at each step; type and arch
        // are used without null checks because the factory and the cache never leave them null.
        int result = id;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + type.hashCode();
        result = 31 * result + arch.hashCode();
        result = 31 * result + (windowsEdition != null ? windowsEdition.hashCode() : 0);
        result = 31 * result + (servicePackVersion != null ? servicePackVersion.hashCode() : 0);
        result = 31 * result + (distribution != null ? distribution.hashCode() : 0);
        return result;
    }

    /**
     * Unequal objects are ordered by toString. It is always empty here, so ties are then ordered
     * by id and the remaining fields.
     */
    public int compareTo(final OperatingSystem that) {
        // Equal objects return 0 before any field is compared, which keeps compareTo consistent
        // with equals.
        if (this.equals(that)) {
            return 0;
        }

        // intentionally comparing toStrings
        int result = toString().compareTo(that.toString());
        if (result == 0) {
            result = Integer.compare(id, that.id);
        }
        final Object[] mine = {version, type, arch, windowsEdition, servicePackVersion, distribution};
        final Object[] theirs = {that.version, that.type, that.arch, that.windowsEdition, that.servicePackVersion, that.distribution};
        // Fields are compared in this fixed order, and the loop stops at the first nonzero result.
        // E.g. with the same id and version, SERVER sorts before WORKSTATION, because OsType's
        // toString is the constant name. WindowsEdition is ordered by the text its toString looks
        // up, not by its numeric id.
        for (int i = 0; result == 0 && i < mine.length; i++) {
            result = compareNullable(mine[i], theirs[i]);
        }
        return result;
    }

    private static int compareNullable(final Object a, final Object b) {
        // Null sorts before any non-null value; non-null values are ordered by their toString
        // text, so the version "10.0" sorts before "6.1".
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * Returns the cached platform name, which is always empty here.
     */
    public String toString() {
        if (platformName == null) {
            platformName = "";
        }

        return platformName;
    }

}
