/*
 * Hidden task that shows up only when the shared CommDirData reports policy-based installations.
 * It then makes its status visible, notifies the observer and ends in WARNING. The flag is written
 * by PolicyMigrationTask, so this task is meaningful only when run after it.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.util.ResourceUtils;

final class PolicyBasedInstallationsWarningTask extends MigrationTaskBase {

    PolicyBasedInstallationsWarningTask(final MigrationTaskStatusObserver observer) {
        super(ResourceUtils.getResourceString("name"), observer, false);
    }

    @Override
    protected void doMigrate() throws MigrationWarningException {
        final boolean areTherePolicyBasedInstallations = getCommDirData().getAreTherePolicyBasedInstallations();
        if (areTherePolicyBasedInstallations) {
            final MigrationTaskStatus status = getStatus();
            status.setVisible(true);
            updateStatus(status);
            exitWithWarning(ResourceUtils.getResourceString("cannotBeMigrated"));
        }
    }
}
