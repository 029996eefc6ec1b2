/*
 * Writes timestamped sdata and event-log zip archives into one backup directory and prunes old
 * backups there. Each archive is first written under a .tmp name and renamed only after writing
 * succeeds, so a half-written archive keeps the .tmp suffix. createPathWithTimeStamp and
 * createTmpPath only give a caller the names for the database archive, which this class does not
 * write. cleanup keeps the newest N archives of each kind, ordered by the time parsed from the
 * file name, and removes every .tmp file.
 */
package com.telteno.fspms.service.dbbackup;

import com.telteno.fspms.service.eventlog.EventLogConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telteno.common.lang.ClassExtensionsKt.thisClass;
import static com.telteno.common.lang.IntegerUtils.isValidInt;
import static com.telteno.common.util.FileNamingUtils.extractTime;
import static com.telteno.common.util.FileNamingUtils.fileNameWithTime;
import static com.telteno.common.util.FileNamingUtils.timePatternLength;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.io.IOUtils.copy;

public final class BackupHelper {

    /**
     * SDATA_SUFFIX and EVENTS_LOG_SUFFIX both end with this suffix; tryParseFileName tells the
     * kinds apart by total name length, not by the ending alone.
     */
    private static final String DB_BACKUP_FILE_SUFFIX = ".backup.zip";
    private static final String SDATA_SUFFIX = "_sdata.backup.zip";
    private static final String EVENTS_LOG_SUFFIX = "_events_logs.backup.zip";
    private static final String TMP_SUFFIX = ".tmp";

    private static final Logger logger = LoggerFactory.getLogger(thisClass());

    private final File backupDir;

    public BackupHelper(File backupDir) {
        this.backupDir = requireNonNull(backupDir);
    }

    public String createPathWithTimeStamp(LocalDateTime time) {
        return new File(backupDir,
                fileNameWithTime(time, DB_BACKUP_FILE_SUFFIX)).getPath();
    }

    public String createTmpPath(String filePath) {
        return filePath + TMP_SUFFIX;
    }

    /**
     * Zips the single file "sdata" under secureDataPath as one entry named sdata; if that file
     * does not exist nothing is written and nothing is logged.
     */
    public void backupSecuredStorage(File secureDataPath, LocalDateTime time) {
        File sData = new File(secureDataPath, "sdata");
        if (sData.exists()) {
            ZipEntry zipEntry = new ZipEntry("sdata");
            final String sDataTempFileName = fileNameWithTime(time, SDATA_SUFFIX + TMP_SUFFIX);
            try (ZipOutputStream fileZipOutputStream = new ZipOutputStream(
                    new FileOutputStream(new File(backupDir, sDataTempFileName)));
                 FileInputStream sDataInputStream = new FileInputStream(sData)) {
                fileZipOutputStream.putNextEntry(zipEntry);
                copy(sDataInputStream, fileZipOutputStream);
            } catch (IOException e) {
                logger.error("Failed to create sData backup", e);
                return;
            }
            // The rename runs only after the archive was written without an IOException. The
            // result of renameTo is ignored.
            new File(backupDir, sDataTempFileName)
                    .renameTo(new File(backupDir, fileNameWithTime(time, SDATA_SUFFIX)));
        }
    }

    /**
     * Zips every file in the events directory whose name matches an EventLogConfiguration pattern;
     * a missing directory, or listFiles returning null, ends the method without writing anything.
     */
    public void backupEventsLog(File secureDataPath, LocalDateTime time) {
        final File eventLogDir = new File(secureDataPath, "events");
        if (!eventLogDir.exists()) {
            return;
        }

        File[] logFiles = eventLogDir.listFiles();
        if (logFiles == null) {
            return;
        }

        File eventsLogTempFile = new File(backupDir, fileNameWithTime(time, EVENTS_LOG_SUFFIX + TMP_SUFFIX));
        try (ZipOutputStream fileZipOutputStream = new ZipOutputStream(new FileOutputStream(eventsLogTempFile))) {
            for (File logFile : requireNonNull(logFiles)) {
                if (isValidEventLogFile(logFile.getName())) {
                    // A failure to read one log file is logged and that file is skipped, while the
                    // archive and the rename still go ahead with the rest.
                    try (FileInputStream fileInputStream = new FileInputStream(logFile)) {
                        fileZipOutputStream.putNextEntry(new ZipEntry(logFile.getName()));
                        copy(fileInputStream, fileZipOutputStream);
                    } catch (IOException e) {
                        logger.error("Failed to backup event log file: " + logFile.getName(), e);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Failed to create event logs backup", e);
            return;
        }

        // As with sdata, the rename happens only if writing succeeded, and its result is ignored.
        eventsLogTempFile.renameTo(
                new File(backupDir, fileNameWithTime(time, EVENTS_LOG_SUFFIX)));
    }

    /**
     * True when the name matches the file name pattern of at least one EventLogConfiguration
     * value.
     */
    private boolean isValidEventLogFile(String fileName) {
        return Stream.of(EventLogConfiguration.values())
                .anyMatch(eventLogConfiguration ->
                        eventLogConfiguration.getFileNameRegex().matches(fileName));
    }

    /**
     * filesToKeep is a count in text form, applied separately to database, sdata and event-log
     * archives; with "3" each kind keeps its three newest files. Each of the three deleteFiles
     * calls logs its own completion line.
     */
    public void cleanup(String filesToKeep) {
        logger.info("Starting backup files cleanup, should keep {} latest files", filesToKeep);

        File[] filesInBackupDir = backupDir.listFiles();
        if (filesInBackupDir == null) {
            logger.error("Cleanup failed, could not access files in backup directory {}",
                    backupDir.getAbsolutePath());
            return;
        }

        // The database selection also returns every .tmp file in the directory, including sdata
        // and event-log temp files, whatever filesToKeep says.
        deleteFiles(getDatabaseFilesToDelete(filesInBackupDir, filesToKeep));
        deleteFiles(getSdataFilesToDelete(filesInBackupDir, filesToKeep));
        deleteFiles(getEventsLogFilesToDelete(filesInBackupDir, filesToKeep));
    }

    private void deleteFiles(List<File> filesToDelete) {
        if (!filesToDelete.isEmpty()) {
            filesToDelete.forEach(this::deleteWithLogging);
        } else {
            logger.info("Nothing to clean");
        }
        logger.info("Cleanup complete");
    }

    /**
     * A failed delete is logged and skipped, so one file that cannot be removed does not stop the
     * remaining deletions.
     */
    private void deleteWithLogging(File f) {
        logger.info("Deleting " + f.getAbsolutePath());
        try {
            Files.delete(f.toPath());
            logger.info("Successfully deleted " + f.getAbsolutePath());
        } catch (IOException e) {
            logger.error("Failed to delete " + f.getAbsolutePath(), e);
        }
    }

    /**
     * Returns the old database archives followed by all .tmp files from the same array.
     */
    List<File> getDatabaseFilesToDelete(File[] files, String filesToKeep) {
        Stream<File> databaseFiles = getOldFilesToDelete(
                files, filesToKeep, this::tryParseDatabaseFileName);
        Stream<File> tmpFiles = getTmpFiles(files);
        return Stream
                .concat(databaseFiles, tmpFiles)
                .collect(Collectors.toList());
    }

    List<File> getSdataFilesToDelete(File[] files, String filesToKeep) {
        return getOldFilesToDelete(
                files, filesToKeep, this::tryParseSdataFileName).collect(Collectors.toList());
    }

    List<File> getEventsLogFilesToDelete(File[] files, String filesToKeep) {
        return getOldFilesToDelete(
                files, filesToKeep, this::tryParseEventsLogFileName).collect(Collectors.toList());
    }

    private Stream<File> getTmpFiles(File[] files) {
        return Arrays.stream(files).filter(f -> f.getName().endsWith(TMP_SUFFIX));
    }

    /**
     * Only names that parse are counted; they are sorted newest first and the first
     * numberFilesToKeep are skipped, so with five archives and "3" the two oldest stay in the
     * stream to be deleted. A non-numeric, zero or negative count yields an empty stream, so no
     * archive is removed.
     */
    private Stream<File> getOldFilesToDelete(File[] files, String filesToKeep,
            Function<File, FileAndDateTime> parseFileName) {

        int numberFilesToKeep;
        // The assignment runs only after isValidInt has accepted the text, because &&
        // short-circuits, so parseInt never sees text that isValidInt rejected.
        if (isValidInt(filesToKeep) && (numberFilesToKeep = Integer.parseInt(filesToKeep)) > 0) {
            return Arrays.stream(files)
                    .map(parseFileName)
                    .filter(Objects::nonNull)
                    .sorted((fd1, fd2) -> fd2.dateTime.compareTo(fd1.dateTime))
                    .map(fd -> fd.file)
                    .skip(numberFilesToKeep);
        } else {
            return Stream.empty();
        }
    }

    private FileAndDateTime tryParseSdataFileName(File file) {
        return tryParseFileName(file, SDATA_SUFFIX);
    }

    private FileAndDateTime tryParseDatabaseFileName(File file) {
        return tryParseFileName(file, DB_BACKUP_FILE_SUFFIX);
    }

    private FileAndDateTime tryParseEventsLogFileName(File file) {
        return tryParseFileName(file, EVENTS_LOG_SUFFIX);
    }

    /**
     * A name counts only if its length is exactly timePatternLength() plus the suffix length;
     * against the 11-character database suffix, an sdata name is 6 characters longer and fails
     * here even though it also ends in ".backup.zip". A name of the right shape whose time cannot
     * be extracted also gives null.
     */
    private FileAndDateTime tryParseFileName(File file, String fileSuffix) {
        if (file.getName().length() == (timePatternLength() + fileSuffix.length())
                && file.getName().endsWith(fileSuffix)) {
            LocalDateTime time = extractTime(file.getName());
            return time != null ? new FileAndDateTime(file, time) : null;
        }
        return null;
    }

    /**
     * Pairs a file with the time parsed from its name so the files can be sorted by that time.
     */
    static class FileAndDateTime {
        final File file;
        final LocalDateTime dateTime;

        FileAndDateTime(File file, LocalDateTime dateTime) {
            this.file = file;
            this.dateTime = dateTime;
        }
    }


}
