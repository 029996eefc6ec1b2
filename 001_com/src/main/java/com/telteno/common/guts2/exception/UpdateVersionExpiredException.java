package com.telteno.common.guts2.exception;

import com.telteno.common.guts2.updates.UpdateVersion;

/**
 * No diff can be had from the previous version any more; the latest version has to be fetched in
 * full.
 */
public class UpdateVersionExpiredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The field is transient, so after serialization getLatestVersion returns null.
     */
    private final transient UpdateVersion latestVersion;

    public UpdateVersionExpiredException(final UpdateVersion latestVersion, final UpdateVersion previousVersion) {
        // The message takes the number from the previous version and the channel from the latest,
        // as in "Version "41" of "c" has expired, latest version is "45"".
        super(String.format("Version \"%d\" of \"%s\" has expired, latest version is \"%d\"",
                previousVersion.getVersion(), latestVersion.getName(), latestVersion.getVersion()));
        this.latestVersion = latestVersion;
    }

    public UpdateVersion getLatestVersion() {
        return latestVersion;
    }
}
