/*
 * Computes the API version once, at class load. Major, minor and service-release numbers come from
 * this class's own version info, while the revision is replaced by the fixed API_REVISION.
 */
package com.telteno.fspms.api;

import com.telteno.common.lang.ClassUtils;
import com.telteno.commons.java.util.version.FscVersion;

public final class ApiVersion {

    private static final int API_REVISION = 39050;

    public static final FscVersion FSPMS_API_VERSION;

    private ApiVersion() {
    }

    static {
        final FscVersion version = FscVersion.versionOf(ClassUtils.thisClass());

        FSPMS_API_VERSION = FscVersion.createFscVersion(version.getMajorVersion(), version.getMinorVersion(),
                version.getServiceReleaseVersion(), API_REVISION);
    }

}
