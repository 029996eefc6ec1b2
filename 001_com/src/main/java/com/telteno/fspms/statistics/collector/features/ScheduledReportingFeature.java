/*
 * Reports scheduled reporting as used when at least one scheduled report was sent within the last
 * 60 days.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.db.DbOperations;

import java.time.Duration;

public class ScheduledReportingFeature implements PmFeature {

    /**
     * 60 days in milliseconds, 5,184,000,000, the same window used for Active Directory rules.
     */
    private static final long TWO_MONTHS = Duration.ofDays(2L * 30L).toMillis();

    private final DbOperations dbOperations;
    private final TimeSource timeSource;

    public ScheduledReportingFeature(DbOperations dbOperations, TimeSource timeSource) {
        this.dbOperations = dbOperations;
        this.timeSource = timeSource;
    }

    @Override
    public boolean isUsed() {
        int sentReports = JdbcUtils.queryForInt(
                dbOperations,
                "SELECT COUNT(*) FROM scheduled_reporting WHERE last_send_time >= ?",
                timeSource.getTime() - TWO_MONTHS);
        return sentReports > 0;
    }

}
