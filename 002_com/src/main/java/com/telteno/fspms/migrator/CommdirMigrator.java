/*
 * Migrates a commdir tree into the H2 database under the data directory's h2db folder, and
 * restores that folder from a backup when the run fails. main turns positional arguments into
 * system properties, and start hands this migrator to a Swing or console wizard. migrate backs up
 * h2db, reads the root-domain accounts, settings and registration data from the backup into static
 * fields, loads the migration context, writes those rows into the new database, then runs
 * CommdirMigrationExecutor as the system user. The backupDir property that backupDatabase sets is
 * what lets main restore after a non-zero exit code.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.awt.FFrame;
import com.telteno.common.awt.FGridBagConstraints;
import com.telteno.common.awt.FGridBagLayout;
import com.telteno.common.awt.FGridLayout;
import com.telteno.common.awt.FLabel;
import com.telteno.common.awt.FOptionPane;
import com.telteno.common.awt.FPanel;
import com.telteno.common.awt.FProgressBar;
import com.telteno.common.awt.FTitledBorder;
import com.telteno.common.awt.UiUtils;
import com.telteno.common.db.init.DbType;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.style.Style;
import com.telteno.common.util.Platform;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbInitializer;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.FspmsDbTemplate;
import com.telteno.fspms.migrator.ui.MigrationConsoleWizard;
import com.telteno.fspms.migrator.ui.MigrationWizard;
import com.telteno.fspms.service.db.SequenceRepository;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * The commdir migrator:
 * * Backs up the H2 database
 * * Runs the migration tasks
 * * Restores the database from the backup if the migration fails
 */
public class CommdirMigrator implements Migrator {
    private static final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    /**
     * A positive value, so a run that throws out of start also takes the restore path in main.
     */
    private static final int INTERNAL_ERROR_EXIT_CODE = 1359;

    /**
     * Tells whether {@link #tableOriginalUsers}, {@link #tableOriginalAuthorities}, {@link #tableOriginalPasswords},
     * {@link #tableOriginalPmsProperties} and {@link #tableOriginalRegData}
     * are actually filled in {@link #readTablesToBePreserved(String)}.
     */
    private static boolean originalDatabaseRead;

    /**
     * Rows as column-name-to-value maps, filled by readTablesToBePreserved and consumed by
     * mergePreservedTables; they are static, so they are shared by all instances.
     */
    private static List<Map<String, Object>> tableOriginalUsers;
    private static List<Map<String, Object>> tableOriginalAuthorities;
    private static List<Map<String, Object>> tableOriginalPasswords;
    private static List<Map<String, Object>> tableOriginalPmsProperties;
    private static List<Map<String, Object>> tableOriginalRegData;


    /**
     * Arguments: data directory (required), commdir directory, key pair directory, old database
     * path. An optional argument that fails its check is treated as absent.
     */
    public static void main(String[] args) {

        if (args.length == 0) {
            print(ResourceUtils.getResourceString("noCmdArguments"));
            System.exit(1);
        }

        String dataPath = args[0];
        File dataDir = new File(dataPath);
        // Published as the dataPath property because backupDatabase and mergePreservedTables read
        // it from there, not from a parameter.
        dataPath = dataDir.getAbsolutePath();
        System.setProperty("dataPath", dataPath);
        String dbPath = new File(dataDir, "h2db").getAbsolutePath();
        String commdirPath = getCommdirPathFromCommandLine(args);
        if(!StringUtils.isNullOrEmpty(commdirPath)) {
            System.setProperty("commdirPath", commdirPath);
        }

        String keyPairPath = getKeyPairPathFromCommandLine(args);
        if(!StringUtils.isNullOrEmpty(keyPairPath)) {
            System.setProperty("keypairPath", keyPairPath);
        }

        String oldDbPath = getOldDbPathFromCommandLine(args);
        if(!StringUtils.isNullOrEmpty(oldDbPath)) {
            System.setProperty("oldDbPath", oldDbPath);
        }

        if (isUiEnabled()) {
            UiUtils.initSystemLookAndFeel();
            UiUtils.updateFonts(Style.getDefaultFontSpec(), UIManager.getDefaults());
        }

        int exitCode;

        try {
            // start returns the wizard's result code; any exception escaping it is reported and
            // mapped to INTERNAL_ERROR_EXIT_CODE.
            exitCode = new CommdirMigrator().start(commdirPath, keyPairPath);
        } catch(Exception ex) {
            exitCode = INTERNAL_ERROR_EXIT_CODE;
            print(ResourceUtils.getResourceString("internalError") + ":" + ex.getMessage());
        }

        // backupDir is set in backupDatabase()
        String backupDir = System.getProperty("backupDir");
        // Restoring needs a failed exit code and a backup that backupDatabase actually completed;
        // a failure before the copy finished leaves the property unset, and h2db is left as it is.
        if(exitCode > 0 && !StringUtils.isNullOrEmpty(backupDir) && new File(backupDir).exists()) {
            println("Migration process crashed");

            FFrame dialog = null;

            if (isUiEnabled()) {
                // Shown before restoring and disposed in the finally block, so the window
                // disappears even if restoring throws.
                dialog = makeWaitRestoreBackupDialog(backupDir);
                dialog.setVisible(true);
            }

            try {
                println("Start the restoring process from '" + backupDir + '\'');
                // On failure, the error dialog uses the wait dialog as its parent; in console mode
                // only the printed line remains.
                if(!restoreDatabaseFromBackup(new File(backupDir), dbPath)) {
                    if (isUiEnabled()) {
                        FOptionPane optionPane = new FOptionPane(dialog, ResourceUtils.getResourceString("restorationErrorTitle"));
                        optionPane.showErrorMessage(ResourceUtils.getResourceString("restorationErrorText"));
                    }
                    println("The restoring process failed");
                } else {
                    println("The restoring process has been completed");
                }
            } finally {
                if (dialog != null) dialog.dispose();
            }
        }

        // Exits with the migration's code even after a successful restore, so the caller still
        // sees the failure.
        System.exit(exitCode);
    }

    /**
     * Builds an undecorated-looking wait window that is always on top, not closable and not
     * resizable, with the message and an indeterminate progress bar.
     */
    private static FFrame makeWaitRestoreBackupDialog(String backupDir) {
        FFrame resultFrame = new FFrame(ResourceUtils.getResourceString("restoringProcessTitle"), false);

        resultFrame.setAlwaysOnTop(true);

        // message panel
        FPanel panel = new FPanel(new FGridLayout(2, 1, 5, 5));

        panel.add(new FLabel(ResourceUtils.getResourceString("restoringProcessText", backupDir)),
                FGridBagLayout.getSharedConstraints(0, 1, 1, 1, 0.0, 0.0,
                        FGridBagConstraints.Anchor.GB_WEST, FGridBagConstraints.Fill.GB_HORIZONTAL, 0, 0, 0, 0));

        FProgressBar progressBar = new FProgressBar();
        progressBar.setIndeterminate(true);

        panel.add(progressBar, FGridBagLayout.getSharedConstraints(0, 2, 1, 1, 0.0, 0.0,
                FGridBagConstraints.Anchor.GB_CENTER, FGridBagConstraints.Fill.GB_HORIZONTAL, 0, 0, 0, 0));


        resultFrame.setLayout(new BorderLayout());

        FPanel content = new FPanel(new BorderLayout(0, 18));
        content.setBorder(
                new FTitledBorder(null, new Insets(5, 5, 10, 10), FTitledBorder.Renderers.ROUND_CORNERED_RENDERER));

        // center
        content.add(panel, BorderLayout.CENTER);
        resultFrame.add(content, BorderLayout.CENTER);

        resultFrame.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Width is a third of the screen, centered horizontally: on a 1920-pixel-wide screen the
        // frame is 640 wide at x = (1920 - 640) / 2 = 640.
        resultFrame.setSize(screenSize.width / 3, resultFrame.getHeight());
        resultFrame.setLocation((screenSize.width - screenSize.width / 3) / 2, (screenSize.height - resultFrame.getHeight()) / 2);

        resultFrame.setClosable(false);
        resultFrame.setResizable(false);

        return resultFrame;
    }

    /**
     * Returns false instead of throwing, so main can report the failure and still exit with the
     * migration's code.
     */
    private static boolean restoreDatabaseFromBackup(File backupDir, String dbPath) {
        try {
            println(ResourceUtils.getResourceString("dbBackupRestoreStarted"));

            // remove old database and copy a new one from backup directory
            File dbDir = new File(dbPath);

            if (dbDir.exists()) {
                // The current contents are deleted first, so no file created by the failed
                // migration mixes with the restored ones.
                IOUtils.deleteFilesAllSubdirs(dbDir, "*", true);
                println("Old files have been deleted");
            }

            println("Start restoration");

            IOUtils.copyDir(backupDir, dbDir);

            return true;
        } catch (IOException e) {
            logger.error("Cannot restore database from backup", e);
            println(ResourceUtils.getResourceString("dbRestoreFailed") + ' ' + e.getMessage());
            return false;
        }
    }

    public static void println(String message) {
        printImpl(message, true);
    }

    public static void print(String message) {
        printImpl(message, false);
    }

    /**
     * A null message is ignored entirely. Otherwise the message is always logged, and printed to
     * standard output with a Date.toString() prefix when output is available.
     */
    public static void printImpl(String message, boolean new_line) {
        if (message == null) return;

        logger.info(message);
        if (System.out == null) return;

        String date = new Date().toString();
        if(new_line) {
            System.out.println(date + ' ' + message);
        } else {
            System.out.print(date + ' ' + message);
        }
    }

    /**
     * Returns the absolute path only when it names an existing directory; otherwise null, so no
     * commdirPath property is set.
     */
    private static String getCommdirPathFromCommandLine(String[] args) {
        if (args.length > 1) {
            String commdirPath = args[1];
            commdirPath = new File(commdirPath).getAbsolutePath();
            if(!StringUtils.isNullOrEmpty(commdirPath) && new File(commdirPath).isDirectory()) {
                return commdirPath;
            }
        }
        return null;
    }

    /**
     * Accepted only if the path is a directory holding both admin.prv and admin.pub; the labelled
     * break leaves with null when either file is missing.
     */
    private static String getKeyPairPathFromCommandLine(String[] args) {
        if (args.length > 2) {
            String keyPairPath = args[2];
            keypath: {
                keyPairPath = new File(keyPairPath).getAbsolutePath();
                if (!StringUtils.isNullOrEmpty(keyPairPath) && new File(keyPairPath).isDirectory()) {
                    File prvKeyFile = new File(keyPairPath, "admin.prv");
                    File pubKeyFile = new File(keyPairPath, "admin.pub");

                    if (prvKeyFile.exists() && pubKeyFile.exists()) {
                        return keyPairPath;
                    } else break keypath;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the other arguments, this may name a file or a directory; it only has to exist.
     */
    private static String getOldDbPathFromCommandLine(String[] args) {
        if (args.length > 3) {
            String oldDbPath = args[3];
            if (!StringUtils.isNullOrEmpty(oldDbPath)) {
                File dbPath = new File(oldDbPath);
                if (dbPath.exists()) {
                    return dbPath.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * The Swing wizard and the dialogs are used only on Windows with a display; every other case
     * uses the console wizard and print-only messages.
     */
    private static boolean isUiEnabled() {
        return Platform.currentPlatform().isWindows() && !GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance();
    }

    /**
     * A single instance per migrator, shared by start, migrate, cancel and the wizard; its result
     * becomes the process exit code.
     */
    private final CommDirData commdirData = new CommDirData();

    /**
     * The wizard gets this migrator and the shared data; the result is read only after the wizard
     * returns and its context is closed.
     */
    public int start(String commdirPath, String keyPairPath) {
        commdirData.setCommdirPath(commdirPath);
        commdirData.setKeyPairPath(keyPairPath);

        ConfigurableApplicationContext context = null;

        try {
            // Load the context of the migration wizard
            context = new ClassPathXmlApplicationContext("fspms-migrator-ui.xml", MigrationConsoleWizard.class);

            if (isUiEnabled()) {
                MigrationWizard wizard = context.getBean(MigrationWizard.class);
                wizard.start(this, commdirData);
            } else {
                MigrationConsoleWizard wizard = context.getBean(MigrationConsoleWizard.class);
                wizard.start(this, commdirData);
            }
        } finally {
            if (context != null) context.close();
        }

        return commdirData.getResult().exitCode;
    }

    @Override
    public void migrate(KeyPair keyPair, MigrationStatusObserver observer) {
        long t0 = System.currentTimeMillis();
        println(ResourceUtils.getResourceString("loadingCommDir"));

        ConfigurableApplicationContext context = null;
        PreparingMigrationTask initialTask = null;

        try {
            // Created with a null observer, so its state changes reach the UI only through the
            // explicit observer calls in this method.
            initialTask = new PreparingMigrationTask(null);

            List<MigrationTask> tasks = new ArrayList<>(1);
            tasks.add(initialTask);

            if (observer != null) {
                // The observer first gets a one-task list; the executor later calls
                // migrationStarted again with its own task list.
                observer.migrationStarted(tasks);
                observer.statusUpdated(initialTask);
            }

            // Order matters: the backup must exist before its tables are read, and the preserved
            // rows are read before the migration context opens the new database they are merged
            // into.
            String backupDbPath = backupDatabase();
            readTablesToBePreserved(backupDbPath);

            // Load a context which is a full migration module
            context = new ClassPathXmlApplicationContext("fspms-migrator.xml", CommdirMigrationExecutor.class);
            mergePreservedTables(context.getBean(DbOperations.class));
            // Passes false, so the executor adds a "completing" task and leaves migrationFinished
            // to the finally block here.
            // The server's services write on behalf of the authenticated user: here the built-in system user.
            CommdirMigrationExecutor executor = context.getBean(CommdirMigrationExecutor.class);
            AuthUtils.runAsSystemUser(() -> executor.migrate(commdirData, keyPair, observer, false));
        } catch(Throwable ex) {
            // Any failure while preparing or running marks the result FAILED and shows the error
            // on the preparing task, which makes main restore the backup.
            logger.error("Error while preparing for migration", ex);
            commdirData.setResult(CommDirData.MigrationExitCode.FAILED);
            if(observer != null && initialTask != null) {
                initialTask.setTaskState(MigrationTaskStatus.TaskState.FAILED, ex.getMessage());
                observer.statusUpdated(initialTask);
            }
        } finally {
            if (context != null) {
                context.close();
            }

            // Sent exactly once, here, whether the run succeeded or failed.
            if(observer != null) observer.migrationFinished();
            long t1 = System.currentTimeMillis();
            logger.info("Total migration time: {}", LongUtils.asLong(t1 - t0));
         }
    }

    /**
     * Returns the absolute backup path, or an empty string when dataPath is not set and nothing
     * was backed up. An IOException is wrapped in a RuntimeException, which fails the migration.
     */
    private String backupDatabase() {
        String dataPath = System.getProperty("dataPath");
        String backupDbPath = "";
        if (!StringUtils.isNullOrEmpty(dataPath)) {
            File dbDir = new File(dataPath, "h2db");
            File backupDir = generateBackupDirName(dataPath);

            AssertUtils.assertTrue(!backupDir.exists());

            try {
                println("Backing up database to '" + backupDir.getAbsolutePath() + '\'');
                logger.info("Backing up database");

                IOUtils.mkdirs(backupDir);
                IOUtils.copyDir(dbDir, backupDir);

                backupDbPath = backupDir.getAbsolutePath();
                // Published only after the copy succeeds; main uses this to decide whether a
                // restore is possible.
                System.setProperty("backupDir", backupDbPath);

                // remove old database
                IOUtils.deleteFilesAllSubdirs(dbDir, "*", true);
                if(Platform.currentPlatform().isUnix()) {
                    // a text file with the backup dir path
                    IOUtils.writeToFile(backupDbPath.getBytes(), new File(dbDir, "migrator-bkp-path"));
                }

                println("Backup process has been completed");
            } catch (IOException ex) {
                println(ResourceUtils.getResourceString("dbBackupFailed") + ' ' + ex.getMessage());
                throw new RuntimeException(ex);
            }
        }
        return backupDbPath;
    }

    /**
     * Reads the users with their authorities and passwords, the PMS settings and the registration data from the
     * database backup so that they can be restored
     * after the migration.
     */
    private static void readTablesToBePreserved(String backupDir) {
        logger.info("Reading users and PMS settings from database backup at " + backupDir);

        // Reset first, so rows from an earlier call are never merged when this read finds no
        // database.
        originalDatabaseRead = false;
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource();
        try {
            dataSource.setDriverClassName("org.h2.Driver");
            // IFEXISTS=TRUE makes H2 fail instead of creating an empty database at the backup
            // path.
            dataSource.setUrl("jdbc:h2:" + backupDir + "/fspms;IFEXISTS=TRUE;DB_CLOSE_ON_EXIT=FALSE");
            DbOperations dbOperations = new FspmsDbTemplate(DbType.H2, dataSource);
            DbInitializer dbInitializer = new DbInitializer(dbOperations, null); // just to access isDbEmpty()
            if (!dbInitializer.isDbEmpty()) { // There is a valid database to read settings and users from
                // Only the accounts of the root domain are kept, as the other domains are replaced by the
                // migrated tree. The settings are in system_config, the registration data in reg_data.
                String rootUserIds = "SELECT users.id FROM users JOIN domain_tree ON domain_tree.id = users.domain_id " +
                        "WHERE domain_tree.parent_id IS NULL AND domain_tree.node_type = 'DOM'";
                // Every query reuses the root-user subquery: the root is the DOM node with no
                // parent. Authorities are matched by username, because that table has no user id.
                tableOriginalUsers = dbOperations.queryForList("SELECT * FROM users WHERE id IN (" + rootUserIds + ")");
                tableOriginalAuthorities = dbOperations.queryForList("SELECT * FROM authorities WHERE username IN " +
                        "(SELECT username FROM users WHERE id IN (" + rootUserIds + "))");
                tableOriginalPasswords = dbOperations.queryForList("SELECT * FROM user_passwords WHERE user_id IN (" + rootUserIds + ")");
                tableOriginalPmsProperties = dbOperations.queryForList("SELECT * FROM system_config");
                tableOriginalRegData = dbOperations.queryForList("SELECT * FROM reg_data");
                originalDatabaseRead = true;
            }
        } catch (DataAccessException ex) {
            Throwable cause = ex.getMostSpecificCause();
            if (cause instanceof SQLException && ((SQLException)cause).getErrorCode() == 90013) {
                // There is no database at the backup path
            } else {
                // Any other database error propagates, which fails the whole migration.
                throw ex;
            }
        } finally {
            // Closes the single connection to the backup whether or not the read succeeded.
            dataSource.destroy();
        }
    }

    /**
     * Replaces users, authorities, passwords, PMS settings and registration data with the ones read from the original
     * database.
     */
    private static void mergePreservedTables(DbOperations dbOperations) {

        // Without a read from the original database, the new database keeps what the migration
        // context created.
        if (originalDatabaseRead) {
            logger.info("Updating users and PMS settings in " + System.getProperty("dataPath"));
            logger.info("Have " + tableOriginalUsers.size() + " users and " + tableOriginalPmsProperties.size() + " PMS settings");

            List<Object[]> usersBatch = new ArrayList<Object[]>();
            // Ids must be numeric. Example: preserved ids 1, 5 and 3 give maxUserId 5, so the
            // user-id sequence is raised to at least 5.
            long maxUserId = 0;
            for (Map<String, Object> row: tableOriginalUsers) {
                usersBatch.add(new Object[]{
                        row.get("id"),
                        row.get("username"),
                        row.get("enabled"),
                        row.get("language"),
                        row.get("last_seen")});
                maxUserId = Math.max(maxUserId, ((Number) row.get("id")).longValue());
            }
            // Each table is fully cleared before reinsertion, so the preserved rows replace, not
            // merge with, the new ones. An empty preserved table leaves the target table empty.
            // Deleting the users also deletes their passwords and authorities.
            dbOperations.update("DELETE FROM users");
            // Users are attached to the new root domain through a subselect, not to their old
            // domain_id.
            if (!usersBatch.isEmpty())
                dbOperations.batchUpdate("INSERT INTO users (id, domain_id, username, enabled, language, last_seen) VALUES " +
                        "(?, (SELECT id FROM domain_tree WHERE parent_id IS NULL AND node_type = 'DOM'), ?, ?, ?, ?)", usersBatch);
            // New users get their ids from the sequence, after the preserved ones.
            new SequenceRepository(dbOperations).ensureNotLess(SequenceRepository.Sequence.USER_ID, maxUserId);

            List<Object[]> passwordsBatch = new ArrayList<Object[]>();
            for (Map<String, Object> row: tableOriginalPasswords) {
                passwordsBatch.add(new Object[]{
                        row.get("user_id"),
                        row.get("password")});
            }
            if (!passwordsBatch.isEmpty())
                dbOperations.batchUpdate("INSERT INTO user_passwords (user_id, password) VALUES (?, ?)", passwordsBatch);

            List<Object[]> authBatch = new ArrayList<Object[]>();
            for (Map<String, Object> row: tableOriginalAuthorities) {
                authBatch.add(new Object[]{
                        row.get("username"),
                        row.get("authority")});
            }
            // Authorities are cleared explicitly, in addition to any rows removed with the users.
            dbOperations.update("DELETE FROM authorities");
            if (!authBatch.isEmpty())
                dbOperations.batchUpdate("INSERT INTO authorities (username, authority) VALUES (?, ?)",
                        authBatch);

            List<Object[]> PmsBatch = new ArrayList<Object[]>();
            for (Map<String, Object> row: tableOriginalPmsProperties) {
                PmsBatch.add(new Object[]{
                        row.get("name"),
                        row.get("value")});
            }
            // Settings and registration data are replaced as plain name/value pairs; other columns
            // of these tables are not copied.
            dbOperations.update("DELETE FROM system_config");
            if (!PmsBatch.isEmpty())
                dbOperations.batchUpdate("INSERT INTO system_config (name, value) VALUES (?, ?)",
                        PmsBatch);

            List<Object[]> regDataBatch = new ArrayList<Object[]>();
            for (Map<String, Object> row: tableOriginalRegData) {
                regDataBatch.add(new Object[]{
                        row.get("name"),
                        row.get("value")});
            }
            dbOperations.update("DELETE FROM reg_data");
            if (!regDataBatch.isEmpty())
                dbOperations.batchUpdate("INSERT INTO reg_data (name, value) VALUES (?, ?)", regDataBatch);
        } else {
            logger.info("No info has been read from the original database");
        }
    }

    /**
     * Backups go in a sibling folder named after the data folder plus "-backups", one subfolder
     * per attempt named by the date and a counter. Example: if <date>_1 exists, <date>_2 is
     * returned.
     */
    private File generateBackupDirName(String dataPath) {
        File dataDir = new File(dataPath);
        File backupsRootDir = new File(dataDir.getParent(), dataDir.getName() + "-backups");

        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = dataFormat.format(new Date(System.currentTimeMillis()));

        int index = 0;
        File backupDir;
        do {
            backupDir = new File(backupsRootDir, dateString + '_' + Integer.toString(++index));
        } while (backupDir.exists());

        return backupDir;
    }

    @Override
    public void cancel() {
        // Flags the shared data that migrate passes to the executor; the executor checks this flag
        // to skip its pending-task pass.
        commdirData.setCanceled();
    }

    /**
     * Has no work and cannot be canceled; it starts IN_PROGRESS so the user sees preparation while
     * the backup and table reads run.
     */
    private class PreparingMigrationTask extends MigrationTaskBase {
        private PreparingMigrationTask(MigrationTaskStatusObserver observer) {
            super(ResourceUtils.getResourceString("prepare"), observer);

            setTaskState(MigrationTaskStatus.TaskState.IN_PROGRESS, "");
        }

        @Override
        protected void doMigrate() {
            // nothing to do, only shows "preparing..." to the user
        }

        @Override
        public boolean isTaskCanBeCanceled() {
            return false;
        }
    }
}
