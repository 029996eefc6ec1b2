/*
 * Reports database backups as used when the db_backup scheduled job last ran within the past 30
 * days, as read from its scheduled_jobs row.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.db.DbOperations;

import java.time.Duration;

import org.springframework.dao.IncorrectResultSizeDataAccessException;

public class DatabaseBackupFeature implements PmFeature {

    /**
     * 30 days in milliseconds, 2,592,000,000.
     */
    public static final long ONE_MONTH = Duration.ofDays(30).toMillis();

    private final DbOperations dbOperations;
    private final TimeSource timeSource;

    public DatabaseBackupFeature(DbOperations dbOperations, TimeSource timeSource) {
        this.dbOperations = dbOperations;
        this.timeSource = timeSource;
    }

    @Override
    public boolean isUsed() {
        try {
            long lastBackupTime = JdbcUtils.queryForLong(
                    dbOperations,
                    "SELECT last_execution_time FROM scheduled_jobs WHERE job_name='db_backup'");
            return lastBackupTime >= timeSource.getTime() - ONE_MONTH;
        } catch (IncorrectResultSizeDataAccessException|NullPointerException ex) {
            return false;
        }
    }

}
