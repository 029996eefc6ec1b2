/*
 * For one severity, reads each domain's newest unacknowledged alert time later than a given time.
 * Each result goes to a caller-supplied consumer as a domain id to time entry, rather than being
 * gathered into a collection.
 */
package com.telteno.fspms.monitoring.storage;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.db.DbOperations;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
@Repository
public class HostHavingAlertRepository {

    private final DbOperations dbOperations;

    public HostHavingAlertRepository(DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    public void fetchHostsHavingAlertAfter(long time, Severity severity, Consumer<Map.Entry<Long, Long>> hostToAlertTimeAppender) {
        // Fails before any query when severity is null, because its level is bound as a query
        // parameter.
        Objects.requireNonNull(severity);
        // The consumer is called once per result row. The time bound is exclusive, so an alert
        // stamped exactly at the given time is left out.
        dbOperations.query(
                "SELECT domains.id, MAX(alerts.time) last_alert_time" +
                        " FROM domain_tree domains" +
                        " JOIN alerts ON alerts.domain_id = domains.id" +
                        " WHERE alerts.time > ? AND alerts.severity = ? AND alerts.ack IS FALSE" +
                        " GROUP BY domains.id ",
                (RowCallbackHandler) rs -> hostToAlertTimeAppender.accept(FCollections.entry(rs.getLong(1), rs.getLong(2))),
                time, severity.getLevel());
    }
}
