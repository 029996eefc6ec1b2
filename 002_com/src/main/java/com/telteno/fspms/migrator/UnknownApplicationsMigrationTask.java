/*
 * Re-imports each host's list of unknown applications from the old comm directory into the
 * application service. doMigrate walks the shared domain map. For every entry whose old domain is
 * a Host, it reads status/<host id string>/unknown.arp, parses the file into Application objects
 * and submits them for the new domain paired with that host. Progress counts hosts and is pushed
 * to the observer every 25 hosts.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.domain.Domain;
import NortaZo.TelteNo.Administrator.domain.Host;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.app.Application;
import com.telteno.fspms.hostinterface.UnknownApplicationsParser;
import com.telteno.fspms.service.app.ApplicationServiceImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

final class UnknownApplicationsMigrationTask extends MigrationTaskBase {
    private final ApplicationServiceImpl applicationService;

    protected UnknownApplicationsMigrationTask(MigrationTaskStatusObserver observer,
                                               ApplicationServiceImpl applicationService) {
        super(ResourceUtils.getResourceString("name"), observer);
        this.applicationService = applicationService;
    }

    @Override
    protected void doMigrate() throws InterruptedException {
        MigrationTaskStatus status = getStatus();

        status.setProcessedItemsType(MigrationTaskStatus.ProcessedItemsType.HOSTS);
        // The total is set here, but observers first see it with the 25th host, because no update
        // is sent before the loop starts.
        status.setTotalItems(getCommDirData().getHostsCount());
        for (Map.Entry<Long, DomainPair> entry : getDomains().entrySet()) {
            isCancelRequested();
            if (entry.getValue().getOldDomain() instanceof Host) {
                migrateAppList(entry.getKey());
                status.setCurrentlyProcessedItems(status.getCurrentlyProcessedItems() + 1);
                if(status.getCurrentlyProcessedItems() % 25 == 0) {
                    updateStatus(status);
                }
            }
        }
    }

    private void migrateAppList(long hostId) {
        String hostStringId = Domain.getDomainIdString(hostId);
        File appFile = getUnknownAppFile(getCommDirData().getCommdirPath(),
                hostStringId);
        // A host without the file still counts as processed, but nothing is sent for it.
        if (appFile.exists()) {
            InputStream in = null;
            // A file deleted between the exists check and opening raises FileNotFoundException,
            // which is ignored. Only these checked exceptions are caught, so a runtime failure
            // leaves doMigrate.
            try {
                in = new BufferedInputStream(new FileInputStream(appFile));
                UnknownApplicationsParser parser = new UnknownApplicationsParser();
                List<Application> apps = parser.parse(in);
                // A null or empty parse result leaves the host's applications untouched.
                if (apps != null && apps.size() > 0) {
                    // The pair's new domain is cast to the API Host type. block() waits for the
                    // update to finish, so hosts are submitted one at a time, each stamped with
                    // the current time.
                    applicationService.updateApplications((com.telteno.fspms.api.domain.Host) getDomains().get(hostId).getNewDomain(),
                            apps, System.currentTimeMillis()).block();
                }
            } catch (FileNotFoundException ignore) {
            } catch (FileFormatException e) {
                logger.error("Unknown application report at '" + appFile.getAbsolutePath() +
                        "' is invalid", e);
            } catch (IOException e) {
                logger.error("Cannot load unknown application report from '" + appFile.getAbsolutePath() +
                        "'", e);
            } finally {
                ClosingUtils.closeQuietly(in);
            }
        }
    }

    private File getUnknownAppFile(String commdirPath, String domainIdString) {
        // Only builds the path; migrateAppList checks whether the file exists.
        File statusDir = new File(new File(commdirPath, "status"), domainIdString);
        return new File(statusDir, "unknown.arp");
    }
}
