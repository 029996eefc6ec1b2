package com.telteno.fspms.migrator;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.keys.ManagementKeys;

final class KeysMigrationTask extends MigrationTaskBase {

    private final ManagementKeys managementKeys;

    public KeysMigrationTask(MigrationTaskStatusObserver statusObserver,
                             ManagementKeys managementKeys) {
        super(ResourceUtils.getResourceString("name"), statusObserver);
        this.managementKeys = managementKeys;
    }

    @Override
    protected void doMigrate() throws CommdirMigrateException, InterruptedException, MigrationWarningException {
        if (getCommDirData().getKeyPair() == null) {
            throw new CommdirMigrateException(ResourceUtils.getResourceString("noKeys"));
        }
        try {
            this.managementKeys.setKeyPair(getCommDirData().getKeyPair());
        } catch (RuntimeException ex) {
            throw new CommdirMigrateException(ex.getMessage());
        }
    }
}
