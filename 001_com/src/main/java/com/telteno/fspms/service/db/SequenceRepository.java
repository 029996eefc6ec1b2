/*
 * Reads and advances named database sequences through JdbcOperations, passing each Sequence
 * constant's name in lower case, so ALERT_ID is queried as "alert_id"; ensureNotLess builds on
 * current and next.
 */
package com.telteno.fspms.service.db;

import com.telteno.common.lang.StringUtils;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.stereotype.Repository;

/**
 * Database backed sequence operations.
 */
@Repository
public class SequenceRepository {

    public enum Sequence {
        DOMAIN_ID,
        DOMAIN_TREE_REVISION,
        SERIAL_NUMBER,
        USER_ID,
        PACKAGE_ENTRY_ID,
        APPLICATION_ID,
        ALERT_ID,
        PMS_EVENT_ID,
        SCHEDULED_REPORT_ID
    }

    private final JdbcOperations jdbcOperations;

    public SequenceRepository(JdbcOperations jdbcOperations) {
        this.jdbcOperations = jdbcOperations;
    }

    /**
     * Each call consumes one sequence value; the name is bound as a query parameter, not
     * concatenated into the SQL.
     */
    public long next(Sequence sequence) {
        return jdbcOperations.queryForObject("SELECT SEQ_NEXTVAL(?)",
                Long.class, StringUtils.toLowerCase(sequence.name()));
    }

    public long current(Sequence sequence) {
        return jdbcOperations.queryForObject("SELECT CURRVAL(?)",
                Long.class, StringUtils.toLowerCase(sequence.name()));
    }

    /**
     * If required - advance the sequence until the current value becomes >= {@code value}
     */
    public void ensureNotLess(Sequence sequence, long value) {
        if (current(sequence) >= value) {
            return;
        }

        long next;

        // With current 5 and value 8, next is called three times, returning 6, 7 and 8, and the
        // loop stops at 8.
        do {
            next = next(sequence);
        } while (next < value);
    }
}
