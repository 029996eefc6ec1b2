/*
 * Reads the serialized state.ser file from the domain tree root and records it in the shared
 * CommDirData. doMigrate decides whether the file has to exist. loadMetainfo then reads all bytes,
 * deserializes one object, unwraps it if it is a DFSignedObject, and treats the result as
 * ProgramState. From that state it logs the minimum version and the root domain id, and stores
 * both the metainfo and the root domain directory on CommDirData.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.state.ProgramState;
import NortaZo.security.DFSignedObject;

import com.telteno.common.io.ByteArray;
import com.telteno.common.io.ClosingUtils;
import com.telteno.common.util.ResourceUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

final class MetainfoMigrationTask extends MigrationTaskBase {

    private static final String METAINFO_FILE = "state.ser";

    MetainfoMigrationTask(MigrationTaskStatusObserver statusObserver) {
        super(ResourceUtils.getResourceString("name"), statusObserver);
    }

    @Override
    protected void doMigrate() throws CommdirMigrateException, InterruptedException {
        this.isCancelRequested();

        File stateSer = new File(getCommDirData().getDomainTreeRoot(), METAINFO_FILE);
        logger.info("Checking metainfo file: " + stateSer);
        // A missing state.ser is accepted only when the domain tree root has no entries or cannot
        // be listed; any existing entry makes it an error.
        if (!stateSer.exists()) {
            String[] domainTreeRootDirChildren =
                getCommDirData().getDomainTreeRoot().list();
            if (domainTreeRootDirChildren != null
                && domainTreeRootDirChildren.length != 0) {
              throw new CommdirMigrateException(ResourceUtils.getResourceString("serFileNotExist"));
            }
            logger.info("Nothing to do: domain tree does not exist.");
            return;
        }
        // An existing but zero-length file is reported with its own message, apart from a broken
        // one.
        if (stateSer.length() == 0) {
            throw new CommdirMigrateException(ResourceUtils.getResourceString("serFileIsEmpty"));
        }
        logger.info("Trying to load metainfo");
        this.loadMetainfo(getCommDirData(), stateSer);
    }

    private void loadMetainfo(CommDirData commdirData, File stateSer) throws CommdirMigrateException {
        ObjectInputStream in = null;
        try {
            ByteArray fileBytes = this.readFileBytes(stateSer);
            in = new ObjectInputStream(new ByteArrayInputStream(fileBytes.getBytes(), 0, fileBytes.getSize()));
            Object obj = in.readObject();
            in.close();
            ProgramState metainfo;
            // The state may be stored wrapped in a DFSignedObject or on its own; both paths end in
            // a cast to ProgramState, and a failed cast is caught below.
            if (obj instanceof DFSignedObject) {
                DFSignedObject signedObject = (DFSignedObject) obj;
                metainfo = (ProgramState)signedObject.getObject();
            } else {
                metainfo = (ProgramState) obj;
            }
            // The version is logged as three dot-separated numbers, so the array needs at least
            // three elements.
            int[] minimumFSAVersion = metainfo.minimumFSAVersion;
            logger.info("Minimum PMC version: "
                          + Integer.toString(minimumFSAVersion[0])
                          + '.' + Integer.toString(minimumFSAVersion[1])
                          + '.' + Integer.toString(minimumFSAVersion[2]));
            long rootDomainID = metainfo.rootDomainID;
            // The root directory name is the id in base 36, for example id 46656 gives "1000" and
            // id 35 gives "z".
            String rootDomainIDStr = this.getIdString(rootDomainID);
            logger.info("Root domain ID: " + rootDomainID
                          + " (" + rootDomainIDStr + ')');
            // Both values are set on the CommDirData passed in, so they are available from
            // commdirData after this task.
            commdirData.setLoadedMetaInfo(metainfo);

            commdirData.setRootDomainDir(
                             new File(commdirData.getDomainTreeRoot(), rootDomainIDStr));
            logger.info("Root domain dir: " + commdirData.getRootDomainDir());
            logger.info("Metainfo file is OK.");
        } catch (ClassCastException ex) {
            // Cast failures, unknown classes and read errors are each logged with their cause and
            // then become the same serFileIsBroken error.
            logger.warn("Error while reading metainfo", ex);
            throw new CommdirMigrateException(ResourceUtils.getResourceString("serFileIsBroken"));
        } catch (ClassNotFoundException ex) {
            logger.warn("Error while reading metainfo", ex);
            throw new CommdirMigrateException(ResourceUtils.getResourceString("serFileIsBroken"));
        } catch (IOException ex) {
            logger.warn("Error while reading metainfo", ex);
            throw new CommdirMigrateException(ResourceUtils.getResourceString("serFileIsBroken"));
        } finally {
            ClosingUtils.closeQuietly(in);
        }
    }

    /**
     * Reads the whole file into a ByteArray so it can be deserialized from memory; a read error
     * becomes the serFileIsBroken error.
     */
    private ByteArray readFileBytes(File file) throws CommdirMigrateException {
        InputStream in = null;
        try {
            ByteArray fileBytes = new ByteArray();
            in = new FileInputStream(file);
            fileBytes.addAllStreamBytes(in, 2048);
            return fileBytes;
        } catch (IOException ex) {
            throw new CommdirMigrateException(ResourceUtils.getResourceString("serFileIsBroken"));
        } finally {
            ClosingUtils.closeQuietly(in);
        }
    }

    private String getIdString(long id) {
        return Long.toString(id, Character.MAX_RADIX);
    }
}
