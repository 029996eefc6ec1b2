package com.telteno.fspms.db;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataAccessException;

/**
 * Initializes and/or migrates the FSPMS database.
 */
public final class DbInitializer {

    /**
     * One class can both create an empty database and upgrade an existing one to the latest schema
     * version.
     */
    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());
    private final DbOperations dbOperations;
    private final String customerId;
    /**
     * Lowercase, matching the LOWER(table_schema) comparison in isDbEmpty.
     */
    private final String schemaName = "public";
    private Resource[] initScripts = new Resource[]{
            new ClassPathResource("init-db.sql", ClassUtils.thisClass()),
            new ClassPathResource("populate-db.sql", ClassUtils.thisClass())
    };
    private Resource dbVersionGetterScript = new ClassPathResource("get-db-version.sql", ClassUtils.thisClass());
    private Resource latestDbVersionSetterScript = new ClassPathResource("set-latest-db-version.sql", ClassUtils.thisClass());
    private Resource migrationScript = new ClassPathResource("migrate-db.sql", ClassUtils.thisClass());

    /**
     * Returns a new DbInitializer for the given database target.
     *
     * @param dbOperations JDBC operations for the target database.
     * @param customerId   customer ID of the installation; "anonymous" is used if null or empty.
     */
    public DbInitializer(DbOperations dbOperations, String customerId) {
        AssertUtils.checkParamIsNotNull(dbOperations);
        this.dbOperations = dbOperations;
        this.customerId = customerId;
    }

    /**
     * Returns the script or scripts to be executed when the database is initialized.
     *
     * @return a copy of the script array
     */
    public Resource[] getInitScripts() {
        return initScripts.clone();
    }

    /**
     * Set the scripts to be executed when the database is initialized.
     *
     * @param initScripts a copy of the script array is stored
     */
    public void setInitScripts(Resource[] initScripts) {
        // The array is cloned so that later changes by the caller do not alter the stored scripts.
        this.initScripts = initScripts.clone();
    }

    /**
     * Set a single script to be executed when the database is initialized.
     */
    public void setInitScript(Resource initScript) {
        this.initScripts = new Resource[]{initScript};
    }

    /**
     * Returns the script for querying the current database version.
     */
    public Resource getDbVersionGetterScript() {
        return dbVersionGetterScript;
    }

    /**
     * Sets the script for querying the current database version.
     */
    public void setDbVersionGetterScript(Resource dbVersionGetterScript) {
        this.dbVersionGetterScript = dbVersionGetterScript;
    }

    /**
     * Returns the script for setting the database version to the latest version.
     */
    public Resource getLatestDbVersionSetterScript() {
        return latestDbVersionSetterScript;
    }

    /**
     * Sets the script for setting the database version to the latest version.
     */
    public void setLatestDbVersionSetterScript(Resource latestDbVersionSetterScript) {
        this.latestDbVersionSetterScript = latestDbVersionSetterScript;
    }

    /**
     * Returns the script for updating the database to the latest version.
     */
    public Resource getMigrationScript() {
        return migrationScript;
    }

    /**
     * Sets the script for updating the database to the latest version.
     */
    public void setMigrationScript(Resource migrationScript) {
        this.migrationScript = migrationScript;
    }

    /**
     * Returns true if the target database is empty (= no tables whatsoever).
     */
    public boolean isDbEmpty() {
        // Only tables in the "public" schema are counted; tables in other schemas do not make the
        // database non-empty.
        return 0 == dbOperations.queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE LOWER (table_schema) = ?", Integer.class, schemaName);
    }

    /**
     * Initializes the target database if empty, or migrates it to the latest version if in fact not up-to-date.
     */
    public void initializeDbIfNeeded() {
        try {
            // A fresh database runs the init scripts, and an existing one runs only the part of
            // the migration script after its current version.
            if (isDbEmpty()) {
                initDb();
            } else {
                migrateDb();
            }

            // The latest version is recorded on both paths, including when no migration was
            // needed.
            setLatestDbVersion();
        } catch (DataAccessException e) {
            logger.error("Error while interacting with database", e);
            // The exception is rethrown after logging, so callers still see the failure.
            throw e;
        }
    }

    /**
     * Initializes the target database.
     */
    private void initDb() {
        logger.info("Initializing database...");
        String version = FscVersion.versionOf(ClassUtils.thisClass()).toString();
        // The same two arguments, version and customer id, are passed to every init script in
        // order.
        Object[] args = new Object[]{version, getCustomerId()};
        // Scripts run in array order; by default init-db.sql creates the schema before
        // populate-db.sql fills it.
        for (Resource script : initScripts) {
            String sqlScript = ResourceUtils.getResourceAsAsciiString(script);
            dbOperations.update(sqlScript, args);
        }
    }

    private String getCustomerId() {
        // A null or empty customer id falls back to "anonymous".
        return StringUtils.isNullOrEmpty(customerId) ? "anonymous" : customerId;
    }

    /**
     * Migrates the target database.
     */
    private void migrateDb() {
        int dbVersion = getDbVersion();
        String migrationScript = getMigrationScript(dbVersion);
        // An empty tail means the version marker is the last thing in the script, so there is
        // nothing to run.
        if (StringUtils.isNullOrEmpty(migrationScript)) {
            logger.info("Database is up-to-date");
        } else {
            logger.info("Migrating database from version {}...", IntegerUtils.asInteger(dbVersion));
            dbOperations.update(migrationScript);
            logger.info("Database has been migrated successfully");
        }
    }

    /**
     * Returns the part of the migration script that follows the entry point of the given version.
     */
    String getMigrationScript(int dbVersion) {
        String scriptString = ResourceUtils.getResourceAsAsciiString(migrationScript);
        // The split uses a marker line such as "-- db version 7", matched case-insensitively and
        // with any whitespace, and a limit of -1 so an empty tail is kept. Exactly one marker
        // gives two parts.
        String[] scriptParts = scriptString.split("(?im)^\\s*--\\s*db\\s+version\\s+" + dbVersion + "\\s*$", -1);
        // Fewer than two parts means there is no marker for this version.
        if (scriptParts.length < 2) {
            throw new IllegalArgumentException("Unknown database version: " + dbVersion);
        } else if (scriptParts.length > 2) {
            throw new IllegalArgumentException("There are more than one migration entry points for version " + dbVersion);
        }
        // Only the script after the marker is returned, so steps for earlier versions are never
        // rerun.
        return scriptParts[1];
    }

    /**
     * Returns the target database version.
     */
    int getDbVersion() {
        return dbOperations.queryForObject(ResourceUtils.getResourceAsAsciiString(dbVersionGetterScript), Integer.class);
    }

    private void setLatestDbVersion() {
        dbOperations.update(ResourceUtils.getResourceAsAsciiString(latestDbVersionSetterScript));
    }
}
