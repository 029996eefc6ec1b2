package com.telteno.fspm.platform;

import java.util.Objects;

/**
 * Processor architecture of a host, identified in status by the Windows PROCESSOR_ARCHITECTURE
 * number.
 */
public enum Architecture {
    UNKNOWN_ARCH("65535"),
    X86("0"),
    X64("9"),
    ITANIUM("6");

    private final String idString;

    Architecture(String idString) {
        this.idString = idString;
    }

    /**
     * UNKNOWN_ARCH for a null or unknown id.
     */
    public static Architecture getArchitectureById(String id) {
        for (Architecture architecture : values()) {
            // The ids are compared as strings, so "09" or " 9" match nothing and give
            // UNKNOWN_ARCH.
            if (Objects.equals(architecture.idString, id)) {
                return architecture;
            }
        }
        return UNKNOWN_ARCH;
    }

    public String getIdString() {
        return idString;
    }

    public Integer getId() {
        // Never throws NumberFormatException, because every idString is a plain decimal number.
        return Integer.valueOf(idString);
    }
}
