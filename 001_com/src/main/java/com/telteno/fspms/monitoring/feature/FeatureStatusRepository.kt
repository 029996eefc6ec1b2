/*
 * Records feature status changes as FEATURE_STATUS_CHANGED entries in the event log and reads back
 * the newest ones. Feature type and event type are stored as extra attributes. Email and syslog
 * keep one latest event per value of their "config" attribute, while active directory, scheduled
 * reporting and proxy keep only their single newest event. Both read paths first collect event
 * ids, then load the full events through the event log repository and convert each one into a
 * FeatureEvent. With MANDATORY propagation, every public method must run inside an already open
 * transaction, otherwise Spring throws.
 */
package com.telteno.fspms.monitoring.feature

import com.telteno.fspms.api.monitoring.eventlog.PmsEvent
import com.telteno.fspms.api.monitoring.eventlog.PmsEventType.FEATURE_STATUS_CHANGED
import com.telteno.fspms.api.monitoring.feature.FeatureEvent
import com.telteno.fspms.api.monitoring.feature.FeatureType
import com.telteno.fspms.api.monitoring.feature.FeatureType.ACTIVE_DIRECTORY
import com.telteno.fspms.api.monitoring.feature.FeatureType.EMAIL
import com.telteno.fspms.api.monitoring.feature.FeatureType.PROXY
import com.telteno.fspms.api.monitoring.feature.FeatureType.SCHEDULED_REPORTING
import com.telteno.fspms.api.monitoring.feature.FeatureType.SYSLOG
import com.telteno.fspms.api.monitoring.feature.createFeatureEvent
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.monitoring.eventlog.PmsEventLogRepository
import org.springframework.jdbc.core.ResultSetExtractor
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Propagation.MANDATORY
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional(propagation = MANDATORY)
class FeatureStatusRepository (private val dbOperations: DbOperations, private val eventLogRepository: PmsEventLogRepository) {

    private val namedParameterJdbcOperations = NamedParameterJdbcTemplate(dbOperations)

    fun save(featureEvent: FeatureEvent) {
        // Kotlin map-plus-pair replaces existing keys, so these two entries override any
        // same-named keys already in the event's own attributes.
        val attributes = featureEvent.attributes +
            ("feature_type" to featureEvent.featureType.id) +
            ("feature_event_type" to featureEvent.featureEventType.id)

        val pmsEvent = PmsEvent(FEATURE_STATUS_CHANGED, featureEvent.timestamp, attributes)
        eventLogRepository.save(pmsEvent)
    }

    /**
     * Merges per-config results for the two forwarding features with single newest events for the
     * others, so the set can hold several events for EMAIL or SYSLOG but at most one each for the
     * remaining three.
     */
    fun findLatestFeatureEvents(): Set<FeatureEvent> {
        val events = mutableSetOf<FeatureEvent>()
        events.addAll(findLatestFeatureEvents(EMAIL))
        events.addAll(findLatestFeatureEvents(SYSLOG))

        val eventIds = mutableSetOf<Long>()
        // A null id means that feature type has no saved event yet, and it is simply left out.
        this.selectLatestEventId(ACTIVE_DIRECTORY)?.also { eventIds.add(it) }
        this.selectLatestEventId(SCHEDULED_REPORTING)?.also { eventIds.add(it) }
        this.selectLatestEventId(PROXY)?.also { eventIds.add(it) }

        events.addAll(getFeatureEvents(eventIds))

        return events
    }

    /**
     * The inner query finds the newest timestamp per config value, and the outer query keeps the
     * events whose timestamp equals it. For example, "global" events at t1 and t3 plus a custom
     * config event at t2 yield the t3 and t2 events. Events without a config attribute are dropped
     * by the inner join, and several events tied at the newest timestamp for one config are all
     * returned.
     */
    fun findLatestFeatureEvents(featureType: FeatureType): Set<FeatureEvent> {
        //language=SQL
        val queryLastEventsByConfig = """
            SELECT a.event_id event_id
            FROM event_log_attributes a
                JOIN event_log_attributes c ON c.event_id = a.event_id AND c.attribute = :grouping_attr AND a.attribute <> c.attribute
                JOIN event_log l on l.event_id = a.event_id
                JOIN (SELECT config, MAX(timestamp) date
                      FROM (SELECT  
                                c.value AS config,
                                l.timestamp AS timestamp
                            FROM event_log_attributes a
                                JOIN event_log_attributes c ON c.event_id = a.event_id AND c.attribute = :grouping_attr AND a.attribute <> c.attribute
                                JOIN event_log l on l.event_id = a.event_id
                            WHERE a.value = :feature_type and l.type = :feature_event_id
                           ) config_and_date
                       GROUP BY config
                     ) latest_configs
            WHERE a.value = :feature_type AND l.type = :feature_event_id AND
                  latest_configs.config = c.value AND latest_configs.date = l.timestamp
        """.trimIndent()

        val ids = namedParameterJdbcOperations.query(queryLastEventsByConfig, mapOf(
            "grouping_attr" to "config",
            "feature_type" to featureType.id,
            "feature_event_id" to FEATURE_STATUS_CHANGED.id
        )) { rs, _ -> rs.getLong("event_id") }

        return getFeatureEvents(ids)
    }

    private fun selectLatestEventId(featureType: FeatureType): Long? {
        // Reads only the first row, which is the newest because of the descending ORDER BY with
        // LIMIT 1, and gives null when no row matches.
        val extractor = ResultSetExtractor<Long> { rs ->
            if (rs.next()) {
                rs.getLong("event_id")
            } else {
                null
            }
        }

        // The positional arguments bind in order to log.type, attr.attribute and attr.value.
        return dbOperations.query(
            """SELECT log.event_id 
             FROM event_log_attributes AS attr
             INNER JOIN event_log AS log ON attr.event_id = log.event_id
             WHERE log.type = ? AND attr.attribute = ? AND attr.value = ?
             ORDER BY log.timestamp DESC LIMIT 1 """,
            extractor,
            FEATURE_STATUS_CHANGED.id,
            "feature_type",
            featureType.id
        )
    }

    /**
     * Converting to a set removes equal FeatureEvents, so the result may be smaller than the id
     * collection.
     */
    private fun getFeatureEvents(ids: Collection<Long>): Set<FeatureEvent> {
        val list = eventLogRepository.find(ids)
        return list.map { createFeatureEvent(it) }.toSet()
    }
}
