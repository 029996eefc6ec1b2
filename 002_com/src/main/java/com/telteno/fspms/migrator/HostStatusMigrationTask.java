/*
 * Replays each migrated host's full status into the domain tree. It walks the old/new domain pairs
 * recorded by the domain tree migration. For each pair whose old domain is a Host, it loads the
 * status map through DomainMigrator, stamps the new host with the status file's modification time
 * and pushes it through DomainTree.updateStatus. Progress is counted against the commdir host
 * count, so the domain tree migration must have run first.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.domain.Domain;
import NortaZo.TelteNo.Administrator.domain.Host;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.domain.DomainTree;

import java.io.File;
import java.util.Map;
import java.util.Set;

final class HostStatusMigrationTask extends MigrationTaskBase {

    private final DomainTree domainTree;

    protected HostStatusMigrationTask(MigrationTaskStatusObserver observer, DomainTree domainTree) {
        super(ResourceUtils.getResourceString("name"), observer);
        this.domainTree = domainTree;
    }

    @Override
    protected void doMigrate() throws CommdirMigrateException, InterruptedException {
        MigrationTaskStatus status = getStatus();
        // The total comes from the commdir host count, while progress counts only hosts present in
        // the domain map.
        status.setProcessedItemsType(MigrationTaskStatus.ProcessedItemsType.HOSTS);
        status.setTotalItems(getCommDirData().getHostsCount());
        updateStatus(status);

        isCancelRequested();

        Set<Map.Entry<Long, DomainPair>> domainsEntrySet = getDomains().entrySet();
        for (Map.Entry<Long, DomainPair> entry : domainsEntrySet) {
            isCancelRequested();

            if (entry.getValue().getOldDomain() instanceof Host) {
                migrateHostStatus(entry.getKey());
                status.setCurrentlyProcessedItems(status.getCurrentlyProcessedItems() + 1);
                // Pushed every 25 hosts; a final count that is not a multiple of 25 is not sent
                // from this loop.
                if (status.getCurrentlyProcessedItems() % 25 == 0) {
                    updateStatus(status);
                }
            }
        }
    }

    private void migrateHostStatus(Long hostID) throws CommdirMigrateException {
        setHostFullStatus(hostID, getFullStatus(hostID));
    }

    private Map<String, String> getFullStatus(Long hostID) {
        String hostStringId = Domain.getDomainIdString(hostID);
        return DomainMigrator.getHostFullStatus(hostStringId, getCommDirData().getCommdirPath(), logger);
    }

    /**
     * A null or empty status leaves the host untouched. Otherwise the host's status is swapped
     * out, the host is persisted, and the previous status is put back, so the in-memory object
     * keeps its old status. The new last connection time is not reverted.
     */
    private void setHostFullStatus(Long hostId, Map<String, String> fullStatus) throws CommdirMigrateException {
        if (fullStatus != null && fullStatus.size() > 0) {
            try {
                String hostStringId = Domain.getDomainIdString(hostId);
                // File.lastModified gives 0 when the status file does not exist.
                File statusFile = DomainMigrator.getStatusFile(getCommDirData().getCommdirPath(), hostStringId);

                // Assumes the new domain paired with an old Host is an API Host; a different type
                // raises ClassCastException, which is wrapped below.
                com.telteno.fspms.api.domain.Host newHost =
                        (com.telteno.fspms.api.domain.Host) getDomains().get(hostId).getNewDomain();
                // save current status
                Map<String, String> statusInfo = newHost.getStatusInfoCopy();

                // The host row got this connection time when the domain tree was migrated.
                newHost.setLastConnectionTime(LongUtils.asLong(statusFile.lastModified()));
                newHost.setStatusInfo(fullStatus);

                domainTree.updateStatus(newHost);

                // set old status to host
                newHost.setStatusInfo(statusInfo);

            } catch (RuntimeException e) {
                throw new CommdirMigrateException(e.getMessage(), e);
            }
        }
    }
}
