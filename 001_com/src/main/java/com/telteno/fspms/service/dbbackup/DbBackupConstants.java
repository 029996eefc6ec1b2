package com.telteno.fspms.service.dbbackup;

/***
 * Constants class for dbbackup module
 *
 */
public interface DbBackupConstants {
    /**
     * Used as the name for both the schedule and its storage.
     */
    String DB_BACKUP_JOB_NAME = "db_backup";
    /**
     * The PMS property key that holds the files configuration as JSON.
     */
    String DB_BACKUP_PROPERTY = "db.backup.config";
}
