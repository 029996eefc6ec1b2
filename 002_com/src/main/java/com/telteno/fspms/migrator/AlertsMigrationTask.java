/*
 * Moves each old host's alert files into the host message service. doMigrate walks the shared
 * domain map from CommDirData, and for each entry whose old domain is a Host it lists that host's
 * .trp files. Each file goes to migrateTrap, which parses it, remaps its report ID and inserts the
 * alert. Progress is counted in hosts, and the total comes from CommDirData.getHostsCount, so the
 * domain map must already be filled when this task runs.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.domain.Host;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.hostinterface.AlertFileParser;
import com.telteno.fspms.service.hostmessage.HostMessageServiceImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AlertsMigrationTask
    extends MigrationTaskBase
{

    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());
    private final HostMessageServiceImpl hostMessageService;


    AlertsMigrationTask
        (MigrationTaskStatusObserver statusObserver,
         HostMessageServiceImpl hostMessageService)
    {
        // The task's display name is the resource string stored under the key name.
        super(ResourceUtils.getResourceString("name"), statusObserver);
        
        this.hostMessageService = hostMessageService;
    }


    @Override
    protected void doMigrate()
        throws InterruptedException
    {
        MigrationTaskStatus status = getStatus();
        status.setProcessedItemsType(MigrationTaskStatus.ProcessedItemsType.HOSTS);
        // The total counts hosts only, which matches the per-host increment below; domains that
        // are not hosts are skipped and not counted.
        status.setTotalItems(getCommDirData().getHostsCount());
        updateStatus(status);

        isCancelRequested();

        for (Map.Entry<Long, DomainPair> entry : getDomains().entrySet())
        {
            isCancelRequested();

            if (entry.getValue().getOldDomain() instanceof Host)
            {
                migrateHostAlerts(entry.getKey());

                // Update once every 25 items to decrease database access.
                status.setCurrentlyProcessedItems(status.getCurrentlyProcessedItems() + 1);
                // With 60 hosts, for example, the status is written here at 25 and at 50.
                if (status.getCurrentlyProcessedItems() % 25 == 0)
                {
                    updateStatus(status);
                }
            }
        }
    }


    private void migrateHostAlerts(Long hostID)
    {
        File[] files = getHostAlerts(hostID);

        // A null result means the status directory is missing or could not be listed; either way
        // the host has no alerts to migrate.
        if (files != null && files.length > 0)
        {
            for (File file : files)
            {
                migrateTrap(hostID, file);
            }
        }
    }


    private File[] getHostAlerts(Long hostID)
    {
        // Alerts are stored under commdir/status/ in a directory named by the host ID in base 36;
        // for example, host ID 100 maps to status/2s.
        File storageDir = new File(new File(getCommDirData().getCommdirPath(), "status"), Host.getDomainIdString(hostID));
        if (storageDir.exists() && storageDir.isDirectory())
        {
            return storageDir.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    // Matching ignores case, so both a.TRP and a.trp are picked up.
                    return StringUtils.toLowerCase(name).endsWith(".trp");
                }
            });
        }

        return null;
    }


    private void migrateTrap(Long domainId, File trapFile)
    {
        InputStream in = null;
        try
        {
            in = new BufferedInputStream(new FileInputStream(trapFile));
            
            AlertFileParser trapFileParser = new AlertFileParser();
            Alert alert = trapFileParser.parse(in);
            
            // Get reportId if it exists
            Long reportId = alert.getReportId();
            // The old report ID names a file <reportId>.htm beside the trap file. Only reports
            // whose absolute path was recorded in the shared map get a new ID.
            if (reportId != null)
            {
                // Get report that belongs to this trap
                File reportFile = new File(trapFile.getParentFile(), reportId.toString() + ".htm");

                // Change old reportId to new reportId if it's known
                if (getCommDirData().getOldReportFilePathToNewReportIdMap().containsKey(reportFile.getAbsolutePath()))
                {
                    reportId = getCommDirData().getOldReportFilePathToNewReportIdMap().get(reportFile.getAbsolutePath());
                }
                else
                {
                    // For any other report, the alert is inserted with no report reference.
                    reportId = null;
                }
            }

            // Each trap file yields one alert insert for the host's domain ID.
            hostMessageService.insertAlert(domainId, alert, reportId);
            
            in.close();
        }
        catch (IOException e)
        {
            // A failed read or parse skips only this file, and migrateHostAlerts goes on with the
            // next one.
            logger.warn("Error while loading trap file '{}': {}", trapFile.getName(), e.getMessage());
            // XXX: trap file might be faulty, so continue migration.
            return;
        }
        catch (FileFormatException e)
        {
            logger.warn("Error while loading trap file '{}': {}", trapFile.getName(), e.getMessage());
            // XXX: trap file might be faulty, so continue migration.
            return;
        }
        finally
        {
            // This runs on every path, so the stream is released even when parsing throws; on
            // success it is a second close after the one above.
            ClosingUtils.closeQuietly(in);
        }
    }
    
}
