package com.telteno.fspms.api;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.commons.java.util.version.FscVersion;

/**
 * Encapsulates the API Version information to be able to identify incompatible API versions.
 */
public abstract class ApiVersion {

    /**
     * This number describes the shared API revision across FSPMS versions
     */
    private static final int API_REVISION = 94048;

    public static final FscVersion FSPMS_API_VERSION;

    static {
        // Major, minor and service release come from this class's own version; the build number is
        // replaced by the shared API revision.
        FscVersion myVersion = FscVersion.versionOf(ClassExtensionsKt.thisClass());
        FSPMS_API_VERSION =
                FscVersion.createFscVersion(myVersion.getMajorVersion(), myVersion.getMinorVersion(), myVersion.getServiceReleaseVersion(),
                        API_REVISION);
    }

    /**
     * Only build numbers are compared, so versions differing just in major or minor compare equal.
     */
    public static int compareApiVersions(FscVersion apiVersion1, FscVersion apiVersion2) {
        return Integer.compare(apiVersion1.getBuildNumber(), apiVersion2.getBuildNumber());
    }

}
