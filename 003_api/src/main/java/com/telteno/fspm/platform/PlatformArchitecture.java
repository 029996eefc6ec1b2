package com.telteno.fspm.platform;

/**
 * Host architecture in the older host model.
 */
public enum PlatformArchitecture {
    UNKNOWN(Architecture.UNKNOWN_ARCH),
    X86(Architecture.X86),
    X64(Architecture.X64);

    private final Architecture architecture;

    PlatformArchitecture(Architecture architecture) {
        this.architecture = architecture;
    }

    /**
     * Takes the status id of the architecture; UNKNOWN for a null or unknown id.
     */
    public static PlatformArchitecture getPlatformArchitectureById(String id) {
        Architecture found = Architecture.getArchitectureById(id);
        // ITANIUM has no value here, so like unknown ids it maps to UNKNOWN.
        for (PlatformArchitecture value : values()) {
            if (value.architecture == found) {
                return value;
            }
        }
        return UNKNOWN;
    }

    /**
     * Package-private; Platform uses it to build the OperatingSystem.
     */
    Architecture getArchitecture() {
        return architecture;
    }
}
