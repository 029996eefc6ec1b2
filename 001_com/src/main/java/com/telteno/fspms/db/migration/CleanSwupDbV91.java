package com.telteno.fspms.db.migration;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Drops the database of the 9.1 software updater SDK (prefix "v91", files in ${dataPath}/swup/v91),
 * replaced by the 9.3 one.
 */
public class CleanSwupDbV91 extends AbstractCleanSwupDb {

    private static final String SDK_PREFIX = "v91";

    public CleanSwupDbV91() {
        super(SDK_PREFIX);
    }

    @Override
    protected void deleteFiles(File swupDir) {
        // Removes the v91 directory with all its contents; a missing directory is ignored without
        // error.
        FileUtils.deleteQuietly(new File(swupDir, SDK_PREFIX));
    }
}
