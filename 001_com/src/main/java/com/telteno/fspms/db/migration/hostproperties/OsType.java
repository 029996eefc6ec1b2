/*
 * Enumerates host OS roles, each with a string id and a server flag that OperatingSystem uses to
 * choose between the server and desktop codes of Windows releases.
 */
package com.telteno.fspms.db.migration.hostproperties;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.ObjectUtils;

public enum OsType {

    UNKNOWN_TYPE("0", false),
    WORKSTATION("1", false),
    DOMAIN_CONTROLLER("2", true),
    SERVER("3", true);

    private final String idString;
    private final boolean server;

    public static OsType getOsTypeById(String id) {
        OsType type = getExactOsTypeById(id);
        return type == null ? UNKNOWN_TYPE : type;
    }

    public static OsType getExactOsTypeById(String id) {
        // Unlike the Architecture lookup, a null id counts as UNKNOWN_TYPE rather than as no
        // match; only a non-null id that matches nothing gives null.
        if (id == null) {
            return UNKNOWN_TYPE;
        }
        for (OsType type : values()) {
            if (ObjectUtils.equal(type.getIdString(), id)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isServer(OsType type) {
        // DOMAIN_CONTROLLER and SERVER both count as server; null counts as not server.
        return type != null && type.server;
    }


    OsType(String idString, boolean server) {
        this.idString = idString;
        this.server = server;
    }

    public String getIdString() {
        return idString;
    }

    public Integer getId() {
        return idString == null ? null : IntegerUtils.parseIntIfValid(idString, 1);
    }

    @Override
    public String toString() {
        return name();
    }
}
