/*
 * Copies the key pair loaded from the commdir into ManagementKeys under the root domain id.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.keys.ManagementKeys;

final class KeysMigrationTask extends MigrationTaskBase {

    private final ManagementKeys managementKeys;
    private final DomainTree domainTree;

    public KeysMigrationTask(MigrationTaskStatusObserver statusObserver,
                             ManagementKeys managementKeys, DomainTree domainTree) {
        super(ResourceUtils.getResourceString("name"), statusObserver);
        this.managementKeys = managementKeys;
        this.domainTree = domainTree;
    }

    @Override
    protected void doMigrate() throws CommdirMigrateException, InterruptedException, MigrationWarningException {
        // A commdir without a key pair fails the task rather than continuing without keys.
        if (getCommDirData().getKeyPair() == null) {
            throw new CommdirMigrateException(ResourceUtils.getResourceString("noKeys"));
        }
        try {
            this.managementKeys.setKeyPair(domainTree.getRootDomainId(), getCommDirData().getKeyPair());
        } catch (RuntimeException ex) {
            // Runtime failures while storing the keys become a CommdirMigrateException with the
            // same message.
            throw new CommdirMigrateException(ex.getMessage());
        }
    }
}
