/*
 * Wraps an OperatingSystem built from the older PlatformType and PlatformArchitecture enums. It
 * exposes only the id, the version and the display name.
 */
package com.telteno.fspm.platform;

/**
 * Operating system of a host in the older host model.
 */
public final class Platform {

    private final OperatingSystem operatingSystem;

    private Platform(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public static Platform getPlatform(int id, String version, PlatformType type, PlatformArchitecture architecture) {
        // Null or UNKNOWN old values become null or the unknown new ones, which OperatingSystem
        // then replaces with a guessed type and X86.
        return new Platform(OperatingSystem.operatingSystem(id, version,
                type == null ? null : type.getOsType(),
                architecture == null ? null : architecture.getArchitecture()));
    }

    public int getId() {
        return operatingSystem.getId();
    }

    public String getVersion() {
        return operatingSystem.getVersion();
    }

    /**
     * The display name, as for OperatingSystem.
     */
    @Override
    public String toString() {
        return operatingSystem.toString();
    }
}
