package com.telteno.fspms.migrator;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.FileModificationTime;
import com.telteno.fspms.hostmodule.BadRequestException;
import com.telteno.fspms.hostmodule.HostPackageUploadHandler;
import com.telteno.fspms.hostmodule.NotFoundException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

final class AutoregsMigrationTask
    extends MigrationTaskBase
{

    private final HostPackageUploadHandler uploadHandler;
    private final FileModificationTime fileModificationTime;


    AutoregsMigrationTask
        (MigrationTaskStatusObserver statusObserver,
         HostPackageUploadHandler uploadHandler,
         FileModificationTime fileModificationTime)
    {
        super(ResourceUtils.getResourceString("name"), statusObserver);
        
        this.uploadHandler = uploadHandler;
        this.fileModificationTime = fileModificationTime;
    }


    @Override
    protected void doMigrate()
        throws CommdirMigrateException,
               InterruptedException,
               MigrationWarningException
    {
        isCancelRequested();

        File hostsPath = new File(getCommDirData().getCommdirPath(), "hosts");

        // if hosts path cannot be listed, stop.
        File[] files = hostsPath.listFiles();
        // listFiles returns null when the directory is missing or cannot be read. In that case
        // there is nothing to migrate.
        if (files == null)
        {
            return;
        }

        MigrationTaskStatus status = getStatus();
        // The total counts every entry in the directory, not just .hrg files. The progress count
        // advances for each entry, so it reaches the total.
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
            updateStatus(status);
        }
    }


    private void migrateAutoreg(File autoregFile)
    {
        InputStream in = null;
        try
        {
            // The file is registered before uploading, presumably so that the upload can use its
            // modification time.
            fileModificationTime.setFile(autoregFile);

            in = new BufferedInputStream(new FileInputStream(autoregFile));
            
            // Upload the autoreg file with an empty package list.
            uploadHandler.uploadPackage(Collections.emptyList(), in);
            
            in.close();
        }
        catch (IOException e)
        {
            // Unreadable or rejected autoreg files are logged and skipped.
            logger.warn("Error while loading autoreg file '{}': {}", autoregFile.getName(), e.getMessage());
        }
        catch (BadRequestException e)
        {
            logger.warn("Error while loading autoreg file '{}': {}", autoregFile.getName(), e.getMessage());
        }
        catch (NotFoundException e)
        {
            // Not expected with an empty package list.
            throw new RuntimeException(e);
        }
        finally
        {
            ClosingUtils.closeQuietly(in);
        }
    }
    
}
