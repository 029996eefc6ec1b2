/*
 * Kinds of installation operation, each with a fixed numeric id, a resource key equal to its
 * constant name, and two per-type settings. Only UNINSTALL overrides the defaults: it names the
 * UninstallationFiles section and returns false from includeAdminPub.
 */
package com.telteno.fspms.api.installation;

public enum InstallationOperationType {
    UNINSTALL(0) {
        @Override
        public String getIncludedFilesHeaderSection() {
            return "UninstallationFiles";
        }

        @Override
        public boolean includeAdminPub() {
            return false;
        }
    },

    INSTALL(1),

    HOTFIX(2),

    UPGRADE(3),

    REPAIR(4),

    EXPORT(5);

    private final int id;

    private InstallationOperationType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The resource key is the enum constant name, so renaming a constant changes which resource is
     * looked up.
     */
    public String getResourceId() {
        return name();
    }

    @SuppressWarnings("SameReturnValue")
    public String getIncludedFilesHeaderSection() {
        return "InstallationFiles";
    }

    @SuppressWarnings("SameReturnValue")
    public boolean includeAdminPub() {
        return true;
    }

    /**
     * Linear scan over values(); an id matching no constant, such as 6, returns null rather than
     * throwing, so callers must check.
     */
    public static InstallationOperationType getInstallationOperationTypeById(int id) {
        for (InstallationOperationType installationOperationType : values()) {
            if (installationOperationType.getId() == id) {
                return installationOperationType;
            }
        }
        return null;
    }
}
