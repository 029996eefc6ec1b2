/*
 * Registers hosts from the autoregistration files in the commdir's hosts directory. doMigrate
 * lists that directory and passes each .hrg file to migrateAutoreg. That method parses the file
 * into status values, resolves or creates the host from the identities in those values, and stores
 * the values as the host's status. Both service calls are blocked on, so files are handled one at
 * a time in listing order. A file that fails to read, parse or resolve is logged and skipped.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspm.policy.file.PolicyValuesCollector;
import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.DomainProperty;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.hostinterface.AutoregFileParser;
import com.telteno.fspms.service.domain.HostIdentityException;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.service.status.StatusUpdateService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class AutoregsMigrationTask
    extends MigrationTaskBase
{

    private final HostIdentityService identityService;
    private final StatusUpdateService statusUpdateService;


    AutoregsMigrationTask
        (MigrationTaskStatusObserver statusObserver,
         HostIdentityService identityService,
         StatusUpdateService statusUpdateService)
    {
        super(ResourceUtils.getResourceString("name"), statusObserver);
        
        this.identityService = identityService;
        this.statusUpdateService = statusUpdateService;
    }


    @Override
    protected void doMigrate()
        throws CommdirMigrateException,
               InterruptedException,
               MigrationWarningException
    {
        isCancelRequested();

        // The hosts directory sits directly under the commdir root, not under the fsa domain tree
        // that CommDirData derives.
        File hostsPath = new File(getCommDirData().getCommdirPath(), "hosts");

        // if hosts path cannot be listed, stop.
        File[] files = hostsPath.listFiles();
        // listFiles returns null when the path is missing or is not a directory, and in that case
        // the task ends without setting any status.
        if (files == null)
        {
            return;
        }

        MigrationTaskStatus status = getStatus();
        // The total counts every entry in the directory, not only .hrg files, so progress still
        // reaches the total even though other entries are skipped.
        status.setTotalItems(files.length);
        status.setCurrentlyProcessedItems(0l);
        updateStatus(status);

        for (File autoregFile : files)
        {
            isCancelRequested();

            if (StringUtils.toLowerCase(autoregFile.getName()).endsWith(".hrg"))
            {
                migrateAutoreg(autoregFile);
            }

            status.setCurrentlyProcessedItems(status.getCurrentlyProcessedItems() + 1);
            // Status is written after every entry, unlike the alerts task, which writes it every
            // 25 hosts.
            updateStatus(status);
        }
    }


    private void migrateAutoreg(File autoregFile)
    {
        InputStream in = null;
        try
        {
            in = new BufferedInputStream(new FileInputStream(autoregFile));
            // The stream is closed here, before the blocking service calls, so the file is not
            // held open while they run; the finally block closes it again quietly.
            PolicyValuesCollector collector = new AutoregFileParser().parse(in);
            in.close();

            // The host is found, or created, by the identities in the file itself; the file's
            // modification time becomes its last connection time.
            Host host = identityService.findHostOrCreate(getHostIdentities(collector.getOidToValueMap())).block();
            // A host not yet known takes the file as its full status, which registers it among the new hosts.
            StatusData statusData = new StatusData(collector.getOidToValueMap(), collector.getOidToTableMap(), !host.isRegistered());
            statusUpdateService.updateAwait(host, statusData, autoregFile.lastModified()).block();
        }
        catch (IOException e)
        {
            logger.warn("Error while loading autoreg file '{}': {}", autoregFile.getName(), e.getMessage());
        }
        catch (FileFormatException e)
        {
            logger.warn("Error while loading autoreg file '{}': {}", autoregFile.getName(), e.getMessage());
        }
        catch (HostIdentityException e)
        {
            logger.warn("Error while loading autoreg file '{}': {}", autoregFile.getName(), e.getMessage());
        }
        finally
        {
            ClosingUtils.closeQuietly(in);
        }
    }


    /**
     * Returns the lower-cased host identities in the priority order UID, WINS, DNS, IP.
     */
    private static List<String> getHostIdentities(Map<String, String> statusInfo)
    {
        // A temporary Host is built only so the core property accessors can read the identity
        // values out of the status map.
        Host host = Host.host().statusInfo(statusInfo).build();
        List<String> identities = new ArrayList<String>();
        for (DomainProperty domainProperty : Arrays.<DomainProperty>asList(
                CoreDomainProperty.UID, CoreDomainProperty.WINS, CoreDomainProperty.DNS, CoreDomainProperty.IP))
        {
            // A property may yield several values, and all of them are kept in order. For example,
            // one UID and two IP values give [uid, ip1, ip2]. If none of the four properties
            // yields a value, the list is empty.
            for (String value : domainProperty.getValueAsStringList(host))
            {
                identities.add(StringUtils.toLowerCase(value));
            }
        }
        return identities;
    }
    
}
