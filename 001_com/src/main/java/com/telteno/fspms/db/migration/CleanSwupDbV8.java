package com.telteno.fspms.db.migration;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

/**
 * Drops the database of the first software updater SDK, whose files lay directly in
 * ${dataPath}/swup; the directories there (the update cache, newer databases) are kept.
 */
public class CleanSwupDbV8 extends AbstractCleanSwupDb {

    public CleanSwupDbV8() {
        super("");
    }

    @Override
    protected void deleteFiles(File swupDir) {
        // listFiles gives null for a missing or unreadable directory, read as no files;
        // subdirectories are kept.
        for (File file : Objects.requireNonNullElse(swupDir.listFiles(File::isFile), new File[0])) {
            FileUtils.deleteQuietly(file);
        }
    }
}
