package com.telteno.fspm.platform;

/**
 * Host role in the older host model: workstation or server (domain controllers included).
 */
public enum PlatformType {
    UNKNOWN(OsType.UNKNOWN_TYPE),
    WORKSTATION(OsType.WORKSTATION),
    SERVER(OsType.SERVER);

    private final OsType osType;

    PlatformType(OsType osType) {
        this.osType = osType;
    }

    /**
     * Takes the status id of the OS type; UNKNOWN for a null or unknown id.
     */
    public static PlatformType getPlatformTypeById(String id) {
        OsType type = OsType.getOsTypeById(id);
        // Domain controller ids also become SERVER, so this model cannot tell the two roles apart.
        return type == OsType.WORKSTATION ? WORKSTATION : OsType.isServer(type) ? SERVER : UNKNOWN;
    }

    OsType getOsType() {
        return osType;
    }
}
