/*
 * Unchecked exception thrown when a diff's local base version is missing; it carries the latest
 * version held locally for that channel.
 */
package com.telteno.fspms.service.guts2.server;

import com.telteno.common.guts2.updates.UpdateVersion;

public class DiffNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -5345324026820969960L;

    public DiffNotFoundException(UpdateVersion latestVersion) {
        this.latestVersion = latestVersion;
    }

    private final UpdateVersion latestVersion;

    public UpdateVersion getLatestVersion() {
        return latestVersion;
    }
}
