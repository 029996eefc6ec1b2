/*
 * Copies each host's HTML scanning reports from the old comm directory into the report store
 * through ScanningReportDao. doMigrate walks the shared domain map, and for every entry whose old
 * domain is a Host it lists that host's report files, then parses and saves each one. Progress
 * counts hosts, not files. The old-path to new-id map in CommDirData is shared state: each file is
 * looked up in it before saving and added to it afterwards, so a file already migrated is skipped.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.domain.Host;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.hostinterface.ScanningReportFileParser;
import com.telteno.fspms.hostinterface.ScanningReportHtmlCleaner;
import com.telteno.fspms.hostmessage.ScanningReportDao;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

final class ReportsMigrationTask extends MigrationTaskBase {
    private final ScanningReportDao reportDao;
    /**
     * One cleaner instance is handed to the new parser built for every report file.
     */
    private final ScanningReportHtmlCleaner htmlCleaner = new ScanningReportHtmlCleaner();

    ReportsMigrationTask(MigrationTaskStatusObserver statusObserver, ScanningReportDao reportDao) {
        super(ResourceUtils.getResourceString("name"), statusObserver);
        this.reportDao = reportDao;
    }

    @Override protected void doMigrate() throws InterruptedException {
        MigrationTaskStatus status = getStatus();
        status.setProcessedItemsType(MigrationTaskStatus.ProcessedItemsType.HOSTS);
        // The total is the host count, and only Host entries below advance the counter, so the
        // counter reaches the total once every host has been visited.
        status.setTotalItems(getCommDirData().getHostsCount());
        updateStatus(status);

        isCancelRequested();

        for (Map.Entry<Long, DomainPair> entry : getDomains().entrySet()) {
            isCancelRequested();
            if (entry.getValue().getOldDomain() instanceof Host) {
                migrateHostReports(entry.getKey());
                status.setCurrentlyProcessedItems(status.getCurrentlyProcessedItems() + 1);
                // Status is pushed only every 25 hosts to limit observer updates; with 60 hosts,
                // this loop reports at 25 and 50.
                if (status.getCurrentlyProcessedItems() % 25 == 0) {
                    updateStatus(status);
                }
            }
        }
    }

    private void migrateHostReports(Long hostID) throws InterruptedException {
        File[] files = getHostReports(hostID);
        if (files != null && files.length > 0) {
            for (File file : files) {
                migrateReport(hostID, file);
            }
        }
    }

    private File[] getHostReports(Long hostID) {
        // Reports live under <commdir>/status/<host id string>. Null is returned when that
        // directory is absent, and File.listFiles also returns null on an I/O error;
        // migrateHostReports treats both as no work.
        File storageDir = new File(new File(getCommDirData().getCommdirPath(), "status"),
                Host.getDomainIdString(hostID));
        if (storageDir.exists() && storageDir.isDirectory()) {
            return storageDir.listFiles(new FilenameFilter() {
                @Override public boolean accept(File dir, String name) {
                    // The name is lower-cased first, so .HTM matches as well. A name ending in
                    // .html does not end with .htm and is not listed.
                    return StringUtils.toLowerCase(name).endsWith(".htm");
                }
            });
        }
        return null;
    }

    private void migrateReport(Long domainId, File reportFile) {
        // Keyed by absolute path, so the same file reached twice is migrated only once.
        if (getCommDirData().getOldReportFilePathToNewReportIdMap()
                .containsKey(reportFile.getAbsolutePath())) {
            logger.warn("Duplicate report ID: '{}'", reportFile.getAbsolutePath());
            return;
        }

        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(reportFile));

            ScanningReport report = new ScanningReportFileParser(htmlCleaner).parse(in);
            long newId = reportDao.saveReport(domainId, report);
            // The mapping is recorded only after saveReport returns, so a file that failed to
            // parse or save is not marked as migrated.
            getCommDirData().getOldReportFilePathToNewReportIdMap()
                    .put(reportFile.getAbsolutePath(), LongUtils.asLong(newId));
            in.close();
        } catch (IOException e) {
            logger.warn("Error while loading report file '" + reportFile.getAbsolutePath() + "'", e);
        } catch (FileFormatException e) {
            logger.warn("Error while loading report file '" + reportFile.getAbsolutePath() + "'", e);
        } catch (Throwable e) {
            // Any other failure, runtime errors included, is logged as well, so one bad file does
            // not stop the remaining reports or hosts.
            logger.warn("Error while loading report file '" + reportFile.getAbsolutePath() + "'", e);
        } finally {
            // Runs on every path, closing the stream when parsing or saving throws before the
            // explicit close.
            ClosingUtils.closeQuietly(in);
        }
    }
}
