/*
 * Stores pms events through JDBC in two tables: event_log holds id, type and timestamp, and
 * event_log_attributes holds key/value pairs. Every public method requires a running transaction,
 * which callers such as PmsEventLogServiceImpl and PmsEventLogCleaner open. Reads join both tables
 * and fold the one-row-per-attribute result back into events with EventsCollector, newest first.
 * Deletes select rows by timestamp and remove them in chunks of 10 000.
 */
package com.telteno.fspms.monitoring.eventlog;

import com.telteno.fspms.api.monitoring.eventlog.PmsEvent;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventType;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.db.SequenceRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(propagation = Propagation.MANDATORY)
public class PmsEventLogRepository {
    private final SequenceRepository sequenceRepository;
    private final DbOperations dbOperations;

    public PmsEventLogRepository(SequenceRepository sequenceRepository, DbOperations dbOperations) {
        this.sequenceRepository = sequenceRepository;
        this.dbOperations = dbOperations;
    }

    public PmsEvent save(PmsEvent event) {
        // The id comes from a sequence before the insert, so the same value can be written into
        // the attribute rows.
        long eventId = sequenceRepository.next(SequenceRepository.Sequence.PMS_EVENT_ID);
        dbOperations.update("INSERT INTO event_log (event_id, type, timestamp) VALUES (?, ?, ?)",
                eventId, event.getEventType().getId(), event.getTimestamp());
        if (event.getAttributes() != null) {
            // A null value fails with NullPointerException before any attribute row is written; a
            // null map simply writes no attribute rows.
            event.getAttributes().values().forEach(Objects::requireNonNull);
            persistEventAttributes(eventId, event.getAttributes());
        }
        // Returns the same event object, without the generated id attached to it.
        return event;
    }

    private void persistEventAttributes(long eventId, Map<String, String> attributes) {
        dbOperations.batchUpdate("INSERT INTO event_log_attributes (event_id, attribute, value) VALUES (?, ?, ?)",
                new BatchPreparedStatementSetter() {
                    // Keys are copied into a list so that each batch index maps to one fixed key.
                    private List<String> keys = new ArrayList<>(attributes.keySet());

                    @Override
                    public void setValues(PreparedStatement ps, int index) throws SQLException {
                        String key = keys.get(index);
                        ps.setLong(1, eventId);
                        ps.setString(2, key);
                        ps.setString(3, attributes.get(key));
                    }

                    @Override
                    public int getBatchSize() {
                        return keys.size();
                    }
                });
    }

    /**
     * Uses a strict greater-than, so an event exactly at fromTime is excluded; events without
     * attributes still appear because of the LEFT JOIN.
     */
    public List<PmsEvent> find(long fromTime) {
        EventsCollector eventsCollector = new EventsCollector();
        dbOperations.query(
                "SELECT log.event_id, log.type, log.timestamp, attr.attribute, attr.value " +
                "FROM event_log AS log " +
                "LEFT JOIN event_log_attributes AS attr ON log.event_id = attr.event_id " +
                "WHERE log.timestamp > ?",
                eventsCollector,
                fromTime);
        return eventsCollector.getAll();
    }

    public List<PmsEvent> find(Collection<Long> ids) {
        // An empty IN list would be invalid SQL, so empty input returns early.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        EventsCollector eventsCollector = new EventsCollector();
        // The Long ids are written straight into the IN list; for example, [3, 9] becomes "in
        // (3,9)".
        String idsList = StringUtils.join(ids, ",");
        dbOperations.query(
                "SELECT log.event_id, log.type, log.timestamp, attr.attribute, attr.value " +
                "FROM event_log AS log " +
                "LEFT JOIN event_log_attributes AS attr ON log.event_id = attr.event_id " +
                "WHERE log.event_id in (" + idsList + ")",
                eventsCollector);
        return eventsCollector.getAll();
    }

    public int deleteEventsOlderThan(long timestamp) {
        int totalCount = 0;
        int deletedRows;
        // Deletes at most 10 000 rows per statement until a pass removes nothing, summing the
        // counts; the boundary is inclusive.
        do {
            deletedRows = dbOperations.update("DELETE FROM event_log WHERE timestamp <= ? LIMIT 10000",
                    timestamp);
            totalCount += deletedRows;
        } while (deletedRows > 0);
        return totalCount;
    }

    public int deleteExtraRows(long rowsLimit) {
        // Finds the timestamp at offset rowsLimit in newest-first order, or null when there are no
        // more rows than the limit. For example, with a limit of 50 000 and 50 003 rows, the 50
        // 001st newest timestamp is found and everything at or before it is deleted. Rows inside
        // the limit that share that timestamp go too, so fewer than the limit may remain.
        Long timestamp = dbOperations.query(
                "SELECT timestamp FROM event_log ORDER BY timestamp DESC LIMIT 1 OFFSET ?",
                (ResultSetExtractor<Long>) resultSet -> resultSet.next() ? resultSet.getLong("timestamp") : null,
                rowsLimit);
        return timestamp != null ? deleteEventsOlderThan(timestamp) : 0;
    }

    /**
     * Folds joined rows into one builder per event id. Type and timestamp come from the first row
     * seen for that id, and later rows only add attributes.
     */
    private static class EventsCollector implements RowCallbackHandler {
        private Map<Long, PmsEvent.Builder> events = new HashMap<>();

        @Override
        public void processRow(ResultSet resultSet) throws SQLException {
            long eventId = resultSet.getLong("event_id");
            long timestamp = resultSet.getLong("timestamp");
            PmsEventType type = PmsEventType.resolve(resultSet.getString("type"));
            PmsEvent.Builder builder = events.computeIfAbsent(eventId, key ->
                    PmsEvent.builder()
                    .withEventType(type)
                    .withTimestamp(timestamp));
            String attribute = resultSet.getString("attribute");
            String value = resultSet.getString("value");
            // Events with no attribute rows come back from the LEFT JOIN with null attribute and
            // value, which add nothing.
            if (attribute != null && value != null) {
                builder.withAttribute(attribute, value);
            }
        }

        /**
         * Sorts by timestamp descending; before that, order follows the HashMap and is
         * unspecified.
         */
        public List<PmsEvent> getAll() {
            return events.values()
                    .stream()
                    .map(PmsEvent.Builder::build)
                    .sorted(Comparator.comparingLong(PmsEvent::getTimestamp).reversed())
                    .collect(Collectors.toList());
        }
    }
}
