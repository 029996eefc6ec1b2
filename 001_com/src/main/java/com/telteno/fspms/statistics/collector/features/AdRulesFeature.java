/*
 * Reports whether Active Directory rules of one type have run successfully within the last 60
 * days. The two factory methods fix the rule type, and isUsed turns that type into a SQL filter on
 * target_domain_id before counting the matching rows.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.db.DbOperations;

import java.time.Duration;

public class AdRulesFeature implements PmFeature {

    public enum RuleType {
        SYNCHRONIZATION,
        NOTIFICATION
    }

    /**
     * 60 days in milliseconds, 5,184,000,000; the long literals keep the arithmetic in long.
     */
    private static final long TWO_MONTHS = Duration.ofDays(2L * 30L).toMillis();

    private final RuleType ruleType;
    private final DbOperations dbOperations;
    private final TimeSource timeSource;

    public static AdRulesFeature synchronizationRules(DbOperations dbOperations, TimeSource timeSource) {
        return new AdRulesFeature(RuleType.SYNCHRONIZATION, dbOperations, timeSource);
    }

    public static AdRulesFeature notificationRules(DbOperations dbOperations, TimeSource timeSource) {
        return new AdRulesFeature(RuleType.NOTIFICATION, dbOperations, timeSource);
    }

    private AdRulesFeature(RuleType ruleType, DbOperations dbOperations, TimeSource timeSource) {
        this.ruleType = ruleType;
        this.dbOperations = dbOperations;
        this.timeSource = timeSource;
    }

    @Override
    public boolean isUsed() {
        // Synchronization rules are the rows with a target domain, and notification rules are the
        // rows without one.
        String ruleTypeFilter = ruleType == RuleType.SYNCHRONIZATION
                ? " AND target_domain_id IS NOT NULL" : " AND target_domain_id IS NULL";

        int rulesCount = JdbcUtils.queryForInt(
                dbOperations,
                "SELECT COUNT(*) FROM active_directory_rules WHERE last_successful_execution_time >= ?" + ruleTypeFilter,
                timeSource.getTime() - TWO_MONTHS);

        return rulesCount > 0;
    }

}
