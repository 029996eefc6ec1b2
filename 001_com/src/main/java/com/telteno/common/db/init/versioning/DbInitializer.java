package com.telteno.common.db.init.versioning;

import javax.sql.DataSource;

/**
 * Creates the schema of an empty database or upgrades an existing one to the latest version.
 */
public interface DbInitializer {

    void setDataSource(DataSource dataSource);

    /**
     * Initializes the database if it is empty, otherwise upgrades it if it is not up to date.
     */
    void initializeDbIfNeeded();

    /**
     * The schema version the database had before {@link #initializeDbIfNeeded()}; for a database
     * created by it, the version it was created with.
     *
     * @throws IllegalStateException if the database has not been initialized yet
     */
    int getPreviousDbVersion();
}
