/*
 * Spring service that runs backups, stores the backup settings and reports scheduling data for the
 * job named by DB_BACKUP_JOB_NAME. A backup asks the database to write itself to a .tmp path only
 * when the database type is H2, then has BackupHelper archive sdata and event logs, renames the
 * .tmp file to its final name and, whether or not it failed, prunes the backup directory. The
 * files-to-keep setting is stored as JSON in a property, while scheduling goes through the
 * Schedule and ScheduleStorage created at startup.
 */
package com.telteno.fspms.service.dbbackup;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.io.IOUtils;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.dbbackup.BackupService;
import com.telteno.fspms.api.dbbackup.DbBackupConfiguration;
import com.telteno.fspms.api.dbbackup.DbBackupException;
import com.telteno.fspms.api.dbbackup.DbBackupFilesConfiguration;
import com.telteno.fspms.api.scheduling.SchedulingInfo;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.scheduling.DbScheduleFactory;
import com.telteno.fspms.service.scheduling.Schedule;
import com.telteno.fspms.service.scheduling.ScheduleStorage;

import java.io.File;
import java.io.IOException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.telteno.common.db.init.DbType.H2;
import static com.telteno.common.json.util.JsonUtils.fromJson;
import static com.telteno.common.lang.ClassExtensionsKt.thisClass;
import static com.telteno.fspms.service.dbbackup.DbBackupConstants.DB_BACKUP_JOB_NAME;
import static com.telteno.fspms.service.dbbackup.DbBackupConstants.DB_BACKUP_PROPERTY;
import static com.telteno.fspms.service.dbbackup.InvalidatableFsFilePath.INVALIDATABLE_SCHEME;
import static org.springframework.transaction.annotation.Propagation.NOT_SUPPORTED;
import static org.springframework.transaction.annotation.Propagation.SUPPORTS;

@Service
@Transactional
public class BackupServiceImpl implements BackupService {

    private static final Logger logger = LoggerFactory.getLogger(thisClass());

    /**
     * Taken from the backupPath system property, or dataPath plus "/backup" when that property is
     * missing.
     */
    @Value("#{systemProperties ['backupPath'] ?: systemProperties ['dataPath'] + '/backup'}")
    private File backupDir;

    /**
     * Directory holding the sdata file and the events directory read by BackupHelper; falls back
     * to dataPath.
     */
    @Value("#{systemProperties['secureDataPath'] ?: systemProperties['dataPath']}")
    private File secureDataPath;

    private final DbOperations dbOperations;
    private final DbScheduleFactory scheduleFactory;
    private final Clock clock;
    private BackupHelper backupHelper;
    private Schedule schedule;
    private ScheduleStorage scheduleStorage;

    public BackupServiceImpl(DbOperations dbOperations, DbScheduleFactory scheduleFactory, Clock clock) {
        this.dbOperations = dbOperations;
        this.scheduleFactory = scheduleFactory;
        this.clock = clock;
    }

    @PostConstruct
    public void initBackupHelper() throws IOException {
        IOUtils.createDirectoriesIfNeeded(backupDir.toPath());
        backupHelper = new BackupHelper(backupDir);
    }

    /**
     * Both objects are created for the same job name, so schedule updates and stored execution
     * times belong to one job.
     */
    @PostConstruct
    public void init() {
        schedule = scheduleFactory.createSchedule(DB_BACKUP_JOB_NAME);
        scheduleStorage = scheduleFactory.createScheduleStorage(DB_BACKUP_JOB_NAME);
    }

    /**
     * Runs outside any transaction; the last execution time is saved in a separate transaction,
     * and only when backup() returned without throwing.
     */
    @Override
    @Transactional(propagation = NOT_SUPPORTED)
    public void backupNow() throws DbBackupException {
        backup();

        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<>(logger, "Backup now", status -> {
                    scheduleStorage.saveLastExecutionTime(clock.instant());
                    return null;
                })
        );
    }

    /**
     * Same backup as backupNow, but failure becomes false and no last execution time is stored.
     */
    @Override
    @Transactional(propagation = NOT_SUPPORTED)
    public boolean backupQuietly() {
        try {
            backup();
            return true;
        } catch (DbBackupException e) {
            return false;
        }
    }

    private void backup() throws DbBackupException {
        LocalDateTime currentTime = LocalDateTime.now();
        String filePath = backupHelper.createPathWithTimeStamp(currentTime);

        String tmpPath = backupHelper.createTmpPath(filePath);
        try {
            logger.info("Database backup was started");
            // For other database types no database archive is written, so only sdata and event
            // logs are backed up.
            if (dbOperations.getDbType() == H2) {
                // The scheme prefix makes H2 resolve the target through the file system for the
                // "invalidatable" scheme, which InvalidatableFsFilePath reports, so its writes
                // pass through an InvalidatableOutputStreamFactory stream.
                dbOperations.update("BACKUP TO ?", extendWithScheme(tmpPath));
            }
            backupHelper.backupSecuredStorage(secureDataPath, currentTime);
            backupHelper.backupEventsLog(secureDataPath, currentTime);
            logger.info("Database backup was complete");
            // Renaming last means the final name appears only after the BACKUP statement and both
            // helper calls have returned.
            new File(tmpPath).renameTo(new File(filePath));
        } catch (DataAccessException e) {
            logger.error("Failed to backup database", e);
            System.gc();
            throw new DbBackupException("Failed to backup database: " + e.getMessage());
        } finally {
            // Only DataAccessException becomes DbBackupException; a .tmp file left behind is then
            // removed here, since the database cleanup selection includes every .tmp file.
            cleanupBackupDir();
        }
    }

    private String extendWithScheme(String filePath) {
        return INVALIDATABLE_SCHEME + filePath;
    }

    public void cleanupBackupDir() {
        backupHelper.cleanup(loadBackupConfiguration().getFilesToKeep());
    }

    /**
     * The schedule is updated first, then the files configuration is written as JSON under
     * DB_BACKUP_PROPERTY, inside the class-level transaction.
     */
    @Override
    public void saveConfiguration(DbBackupConfiguration dbBackupConfiguration) {
        schedule.updateSchedule(dbBackupConfiguration.getSchedulingConfiguration());

        dbOperations.updatePmsProperties(
                Map.of(DB_BACKUP_PROPERTY, JsonUtils.toJson(dbBackupConfiguration.getFilesConfiguration())));
    }

    @Override
    @Transactional(readOnly = true)
    public DbBackupConfiguration loadConfiguration() {
        return new DbBackupConfiguration(
                loadBackupConfiguration(),
                scheduleStorage.loadConfiguration()
        );
    }

    @Override
    @Transactional(readOnly = true)
    public SchedulingInfo loadSchedulingInfo() {
        return new SchedulingInfo(
                scheduleStorage.loadConfiguration(),
                scheduleStorage.loadLastExecutionTime(),
                scheduleStorage.loadScheduledExecutionTime());
    }

    @Transactional(propagation = SUPPORTS)
    @Override
    public String loadBackupPath() {
        return backupDir.getAbsolutePath();
    }

    /**
     * A missing property or JSON that cannot be parsed gives a configuration with a null
     * files-to-keep value instead of an exception.
     */
    private DbBackupFilesConfiguration loadBackupConfiguration() {
        try {
            return fromJson(dbOperations.getPmsProperty(DB_BACKUP_PROPERTY), DbBackupFilesConfiguration.class);
        } catch (NullPointerException | JsonParseException | JsonMappingException | IllegalArgumentException e) {
            return new DbBackupFilesConfiguration(null);
        }
    }

    /**
     * Matches backup(): only H2 receives the BACKUP TO statement.
     */
    @Override
    public boolean isDbIncludedIntoBackup() {
        return dbOperations.getDbType() == H2;
    }

}
