package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.AbstractJdbcRunnable;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcOperations;

/**
 * Empties the cache of downloaded software updates: the swup_update_cache rows and the files in
 * ${dataPath}/swup/updates, so every update is downloaded again on demand.
 */
public class CleanSwupFileAndDbCache extends AbstractJdbcRunnable {

    @Override
    public void run(JdbcOperations jdbcOperations) {
        jdbcOperations.update("DELETE FROM swup_update_cache");
        String dataPath = System.getProperty("dataPath");
        // Without dataPath, or when the directory does not exist, only the rows are deleted.
        File cacheDir = dataPath != null ? new File(dataPath, "swup/updates") : null;
        if (cacheDir != null && cacheDir.isDirectory()) {
            try {
                // Removes the contents but keeps the updates directory itself.
                FileUtils.cleanDirectory(cacheDir);
            } catch (IOException e) {
                // Fails the step, so the deleted rows are rolled back together with it.
                throw new UncheckedIOException("Cannot clean " + cacheDir, e);
            }
        }
    }
}
