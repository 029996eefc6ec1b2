/*
 * Enumerates host CPU architectures, each tied to a numeric id held as a string; the string
 * lookups fall back to UNKNOWN_ARCH when no constant matches.
 */
package com.telteno.fspms.db.migration.hostproperties;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.ObjectUtils;

public enum Architecture {

    UNKNOWN_ARCH("65535"),

    /**
     * X86
     */
    X86("0"),

    /**
     * X64
     */
    X64("9"),

    /**
     * Itanium
     */
    ITANIUM("6");

    private final String idString;

    /**
     * Never returns null: an id that no constant carries yields UNKNOWN_ARCH, whereas the exact
     * lookup below returns null for it.
     */
    public static Architecture getArchitectureById(String id) {
        Architecture architecture = getExactArchitectureById(id);
        return architecture == null ? UNKNOWN_ARCH : architecture;
    }

    public static Architecture getExactArchitectureById(String id) {
        for (Architecture architecture : values()) {
            if (ObjectUtils.equal(architecture.getIdString(), id)) {
                return architecture;
            }
        }
        return null;
    }

    Architecture(String idString) {
        this.idString = idString;
    }

    public String getIdString() {
        return idString;
    }

    public Integer getId() {
        // The 65535 passed here is the same id UNKNOWN_ARCH carries.
        return idString == null ? null : IntegerUtils.parseIntIfValid(idString, 65535);
    }

    @Override
    public String toString() {
        return name();
    }
}
