package com.telteno.fspm.platform;

import java.util.Objects;

/**
 * Role of a host's operating system, identified in status by the Windows product type number.
 */
public enum OsType {
    UNKNOWN_TYPE("0", false),
    WORKSTATION("1", false),
    DOMAIN_CONTROLLER("2", true),
    SERVER("3", true);

    private final String idString;
    private final boolean server;

    OsType(String idString, boolean server) {
        this.idString = idString;
        this.server = server;
    }

    /**
     * UNKNOWN_TYPE for a null or unknown id.
     */
    public static OsType getOsTypeById(String id) {
        for (OsType type : values()) {
            // The ids are compared as strings, so "03" or " 3" give UNKNOWN_TYPE.
            if (Objects.equals(type.idString, id)) {
                return type;
            }
        }
        return UNKNOWN_TYPE;
    }

    /**
     * Domain controllers count as servers; null does not.
     */
    public static boolean isServer(OsType type) {
        // Accepts null so callers can pass a type that is not set; UNKNOWN_TYPE and WORKSTATION
        // are not servers.
        return type != null && type.server;
    }

    public String getIdString() {
        return idString;
    }

    public Integer getId() {
        return Integer.valueOf(idString);
    }
}
