/*
 * Migrates installation packages. It deletes every package currently in the InstallationPackages
 * store, then imports each .jar file found in the commdir's install/storage directory, counting
 * one progress item per jar in the task status. Each jar that fails to import is recorded with its
 * error message. After the loop, any failures become log text, the task registers itself as the
 * hyperlink activator so activate can show that text in a LogDialog, and the task ends with a
 * warning giving the failed and total counts.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.installation.InstallationPackage;
import com.telteno.fspms.api.installation.InstallationPackageImportFailureException;
import com.telteno.fspms.api.installation.InstallationPackages;
import com.telteno.fspms.migrator.ui.LogDialog;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class InstallationPackagesMigrationTask extends MigrationTaskBase implements HyperlinkActivator {

    private final InstallationPackages installationPackages;

    /**
     * Text shown by activate; only createMigrationLog sets it, and that runs only when at least
     * one package failed.
     */
    private String migrationLog;

    InstallationPackagesMigrationTask(MigrationTaskStatusObserver observer,
                                      InstallationPackages installationPackages) {
        super(ResourceUtils.getResourceString("name"), observer);
        this.installationPackages = installationPackages;
    }

    @Override
    protected void doMigrate() throws InterruptedException, MigrationWarningException {

        // LinkedHashMap keeps failures in the order the jars were processed, which becomes the
        // order of the log entries.
        Map<File, String> notMigratedInstallationPackages = new LinkedHashMap<File, String>();
        MigrationTaskStatus status = getStatus();

        this.isCancelRequested();
        // All existing packages and their usages are removed before any import, so afterwards the
        // store holds only packages imported from the storage directory.
        List<InstallationPackage> packages = this.installationPackages.getPackages();
        for (InstallationPackage installationPackage : packages) {
            installationPackages.deletePackageWithUsages(installationPackage.getId());
        }
        File jarFiles[] = this.getCommdirJars();

        // A missing storage directory gives a null array, counted as zero items.
        int jarFilesLength = jarFiles != null ? jarFiles.length : 0;
        status.setTotalItems(jarFilesLength);
        status.setCurrentlyProcessedItems(0);
        this.updateStatus(status);
        
        if (jarFiles != null && jarFiles.length > 0) {
            for (File packageFile : jarFiles) {
                this.isCancelRequested();
                this.migrateInstallationPackageIfPossible(packageFile, notMigratedInstallationPackages);
                status.setCurrentlyProcessedItems(status.getCurrentlyProcessedItems() + 1);
                this.updateStatus(status);
            }
        }

        if (notMigratedInstallationPackages.size() > 0) {
            this.createMigrationLog(notMigratedInstallationPackages);
            status.setHyperlinkActivator(this);
            this.updateStatus(status);
            // The warning arguments are the failed and total counts, for example 2 and 5 when 2 of
            // 5 jars failed.
            exitWithWarning(
                ResourceUtils.getResourceString("notMigratedPackages",
                        new Object[] {
                        IntegerUtils.asInteger(notMigratedInstallationPackages.size()),
                        IntegerUtils.asInteger((jarFiles == null ? 0 : jarFiles.length))
                    }));
        }
    }

    /**
     * Lists the files directly in the commdir path's install/storage directory whose names end in
     * .jar in any letter case, such as PKG.JAR; returns null if that path is not an existing
     * directory.
     */
    private File[] getCommdirJars() {
        File storageDir = 
            new File(new File(getCommDirData().getCommdirPath(), "install"), "storage");
        if (storageDir.exists() && storageDir.isDirectory()) {
            return storageDir.listFiles(new FilenameFilter(){
                @Override
                public boolean accept(File dir, String name) {
                    return StringUtils.toLowerCase(name).endsWith(".jar");
                }
            });
        } else {
            return null;
        }
    }

    /**
     * Reads the package header first, so a jar lacking package.hdr fails before the store is
     * called. Every failure, including any Throwable, is recorded in the map and logged rather
     * than propagated, so one bad jar does not stop the rest.
     */
    private void migrateInstallationPackageIfPossible(File packageFile,
                   Map<File, String> notMigratedInstallationPackages) {
        InputStream in = null;
        try {
            byte[] packageHeader = readPackageHeader(packageFile);
            in = new BufferedInputStream(new FileInputStream(packageFile));
            this.installationPackages.importPackage(in, packageFile.getName(), packageHeader);
            in.close();
        } catch (IOException ex) {
            notMigratedInstallationPackages.put(packageFile, ex.getMessage());
            this.logger.warn("Error while loading installation package file \'{}\': {}",
                packageFile.getName(), ex.getMessage());
        }  catch (InstallationPackageImportFailureException ex) {
            notMigratedInstallationPackages.put(packageFile, ex.getMessage());
            this.logger.warn("Error while importing installation package \'{}\': {}",
                packageFile.getName(), ex.getMessage());
        } catch (Throwable ex) {
            notMigratedInstallationPackages.put(packageFile, ex.getMessage());
            this.logger.warn("Error while importing installation package \'{}\': {}",
                packageFile.getName(), ex.getMessage());
        } finally {
            ClosingUtils.closeQuietly(in);
        }
     }

    /**
     * Returns the full bytes of the package.hdr entry; a missing entry is raised as an
     * IOException, which the caller records like any read error.
     */
    private static byte[] readPackageHeader(File packageFile) throws IOException {
        try (ZipFile zipFile = new ZipFile(packageFile)) {
            ZipEntry entry = zipFile.getEntry("package.hdr");
            if (entry == null) {
                throw new IOException("'package.hdr' is missing");
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * Builds a heading, a blank line, then one formatted line per failed jar holding its absolute
     * path and its cause text.
     */
    private void createMigrationLog(Map<File, String> notMigratedInstallationPackages) {
        StringBuffer logContent = 
            new StringBuffer(ResourceUtils.getResourceString("logHeading") + "\n\n");
        for (Map.Entry<File, String> entry : notMigratedInstallationPackages.entrySet()) {
            logContent.append(
                ResourceUtils.getResourceString("notMigratedPackageLogEntry",
                        new Object[] {
                        entry.getKey().getAbsolutePath(),
                        ResourceUtils.toCauseString(entry.getValue())
                    }));
            logContent.append("\n");
        }
        this.migrationLog = logContent.toString();
    }

    /**
     * Opens a dialog showing the text built by createMigrationLog.
     */
    @Override
    public void activate(Component parent) {
        LogDialog dialog = new LogDialog(parent, ResourceUtils.getResourceString("logDialogTitle"));
        dialog.setText(this.migrationLog);
        dialog.show();
    }
}
