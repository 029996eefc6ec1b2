/*
 * Deletes policy settings for three duration-valued OIDs whose stored value lies outside an
 * allowed range. run calls clearOutOfRestrictionValues once per OID with its inclusive minimum and
 * maximum. Each call finds the OID's dictionary id, scans that OID's policy_settings rows, queues
 * a delete keyed by domain, OID and user for each out-of-range value, and runs the batch at the
 * end.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.telteno.common.lang.LongUtils;

import java.time.Duration;
import java.util.List;

import org.springframework.jdbc.core.JdbcOperations;

public class ClearOutOfRestrictionSwupValues extends AbstractJdbcRunnable {

    private static final String FORCE_RESTART_IN = "1.3.6.1.4.1.2213.59.1.20.9";
    private static final String SCANNING_DELAY = "1.3.6.1.4.1.2213.59.1.30.60.40";
    private static final String SCANNING_RANDOMIZATION_INTERVAL = "1.3.6.1.4.1.2213.59.1.30.60.50";

    @Override
    public void run(JdbcOperations jdbcOperations) {
        clearOutOfRestrictionValues(jdbcOperations, FORCE_RESTART_IN, Duration.ofHours(1), Duration.ofDays(7));
        clearOutOfRestrictionValues(jdbcOperations, SCANNING_DELAY, Duration.ofMinutes(1), Duration.ofHours(1));
        clearOutOfRestrictionValues(jdbcOperations, SCANNING_RANDOMIZATION_INTERVAL, Duration.ofSeconds(0), Duration.ofMinutes(30));
    }

    private void clearOutOfRestrictionValues(JdbcOperations jdbcOperations,
                                             String oid,
                                             Duration minValue,
                                             Duration maxValue) {

        // Only the first dictionary id is used; when the OID is not in the dictionary there is
        // nothing to clear.
        List<Integer> oidIds = jdbcOperations.queryForList("SELECT id FROM oid_dictionary WHERE oid=?", Integer.class, oid);
        if (oidIds.isEmpty()) {
            return;
        }
        Integer oidId = oidIds.get(0);

        JdbcBatchUpdater updater = JdbcBatchUpdaters.createSplittingUpdater(
                jdbcOperations,
                "DELETE FROM policy_settings WHERE domain_id=? AND oid_id=? AND user_id=?",
                10000);

        jdbcOperations.query(
                "SELECT domain_id, user_id, value FROM policy_settings WHERE oid_id=?",
                rs -> {
                    String rawValue = rs.getString("value");
                    if (rawValue != null) {
                        // Stored values are multiplied by 10 before being compared with
                        // milliseconds, so for FORCE_RESTART_IN a raw 360000 becomes 3,600,000 ms,
                        // exactly one hour, and is kept, while 359999 gives 3,599,990 and is
                        // deleted. An unparseable value falls back to -1, giving -10, which is
                        // below every minimum here, so such rows are deleted too.
                        long value = LongUtils.parseLongIfValid(rs.getString("value"), -1) * 10;
                        if (value < minValue.toMillis() || value > maxValue.toMillis()) {
                            updater.addArgs(rs.getLong("domain_id"), oidId, rs.getLong("user_id"));
                        }
                    }
                },
                oidId);

        updater.batchUpdate();
    }

}
