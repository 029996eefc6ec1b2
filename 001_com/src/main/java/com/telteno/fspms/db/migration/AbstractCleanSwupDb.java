package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.AbstractJdbcRunnable;

import java.io.File;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Drops a software updater database generation that a newer SDK replaced: the recorded versions
 * of its files ("fspms.softwareUpdater.[prefix.]fileVersion.*"), the release date of the database
 * and its local files under ${dataPath}/swup, so the current database is downloaded afresh.
 */
abstract class AbstractCleanSwupDb extends AbstractJdbcRunnable {

    private final String fileVersionPrefix;

    /**
     * @param sdkPrefix prefix of the SDK generation, empty for the first, unversioned one
     */
    protected AbstractCleanSwupDb(String sdkPrefix) {
        // For "v91" this gives "fspms.softwareUpdater.v91.fileVersion.", for "" it gives
        // "fspms.softwareUpdater.fileVersion.".
        this.fileVersionPrefix = "fspms.softwareUpdater." + (sdkPrefix.isEmpty() ? "" : sdkPrefix + ".") + "fileVersion.";
    }

    @Override
    public void run(JdbcOperations jdbcOperations) {
        // The trailing % matches every file under the prefix.
        jdbcOperations.update("DELETE FROM system_config WHERE name LIKE ?", fileVersionPrefix + "%");
        jdbcOperations.update("DELETE FROM system_config WHERE name = 'fspms.softwareUpdater.dbReleasedAt'");
        // Without dataPath only the rows go; no files are touched.
        String dataPath = System.getProperty("dataPath");
        if (dataPath != null) {
            deleteFiles(new File(dataPath, "swup"));
        }
    }

    /**
     * @param swupDir ${dataPath}/swup
     */
    protected abstract void deleteFiles(File swupDir);
}
