package com.telteno.psp.service.su;

/**
 * Release date of the software updates database and versions of its files.
 */
public interface CommonSoftwareUpdatesDbUpdateService extends FileVersionStore {

    /**
     * Stores the release date (epoch milliseconds); null is ignored.
     */
    void updateDatabaseReleaseDate(Long dbReleaseTime);

    /**
     * Epoch milliseconds, or null when no database has been released yet.
     */
    Long getDatabaseReleaseDate();
}
