package com.telteno.fspms.domain;

/**
 * Holds the {@link LastConnectionTimeUpdate}.
 */
public interface LastConnectionTimeUpdateSource {

    /**
     * Returns the pending update this source carries.
     */
    LastConnectionTimeUpdate getLastConnectionTimeUpdate();
}
