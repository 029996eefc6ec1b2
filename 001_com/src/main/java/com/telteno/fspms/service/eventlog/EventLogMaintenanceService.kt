/*
 * Finds software updates that the search index still marks as missing for a host but that the
 * database table missing_software_updates no longer lists, and logs a
 * MISSING_UPDATE_STOPPED_REPORTING event for each one. disposeInconsistentMissingUpdates drives
 * the work: one Solr facet query collects the hosts that have missing swup_update documents, then
 * for each host the database rows are compared with a second facet query over update ids. Both
 * Solr requests are built as JSON bodies with a Jackson generator and sent with empty URL
 * parameters.
 */
package com.telteno.fspms.service.eventlog

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.field
import com.telteno.common.json.util.write
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.search.SoftwareUpdateStatus
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.hostIdLong
import com.telteno.fspms.api.search.hostId
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.service.eventlog.init.EventLogServiceFactory
import com.telteno.fspms.service.search.SolrServer
import com.telteno.fspms.service.search.limit
import com.telteno.fspms.service.search.query
import org.apache.solr.common.params.MultiMapSolrParams
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Service
import java.io.StringWriter
import java.time.Clock

@Service
class EventLogMaintenanceService(
    private val solrServer: SolrServer,
    eventLogServiceFactory: EventLogServiceFactory,
    private val dbOperations: DbOperations,
    private val clock: Clock,
) {

    /**
     * The software-updates event log service is fetched from the factory once, at construction,
     * and reused for every entry logged.
     */
    private val softwareUpdatesLogService = eventLogServiceFactory.getSoftwareUpdatesService()

    /**
     * Returns how many events were logged, one per host/update pair found in the index but not in
     * the database; 0 when no host has missing updates.
     */
    fun disposeInconsistentMissingUpdates(): Int {
        var count = 0
        val hostsWithMissingUpdates = searchHostsWithMissingUpdates()
        for (hostId in hostsWithMissingUpdates) {
            val dbMissingUpdates = queryMissingUpdates(hostId)
            val indexMissingUpdates = searchMissingUpdates(hostId)
            // Updates still marked missing in the index but no longer in the database
            val invalidMissingUpdates = indexMissingUpdates - dbMissingUpdates
            // Kotlin's list minus drops every element found in the database list, so index [5, 7,
            // 9] against database [7] gives [5, 9], which logs two events.
            for (updateId in invalidMissingUpdates) {
                // Each entry reads the clock separately, so entries in one run can carry different
                // timestamps.
                val logEntry = HostSoftwareUpdatesLogEntry(
                    hostId = hostId,
                    updateId = updateId,
                    timestamp = clock.millis(),
                    type = EventLogEntryType.MISSING_UPDATE_STOPPED_REPORTING,
                )
                softwareUpdatesLogService.log(logEntry)
                ++count
            }
        }
        return count
    }

    private fun searchHostsWithMissingUpdates(): List<Long> {
        // The parameters stay empty because the query, the filters and the facets all travel in
        // the JSON body.
        val params = MultiMapSolrParams(emptyMap<String, Array<String>>())
        val writer = StringWriter()
        JsonUtils.jsonFactory().createGenerator(writer).apply {
            writeStartObject()
            query("*:*")
            // A limit of 0 asks for no documents; only the facet buckets are read.
            limit(0)
            writeFieldName("filter")
            writeStartArray()
            // Both filters must match: the document type is swup_update and the update status is
            // missing.
            write("${CommonField.TYPE}:swup_update")
            write("${SwupUpdateField.SWUP_STATUS}:${SoftwareUpdateStatus.MISSING.key}")
            writeEndArray()
            writeFieldName("facet")
            writeStartObject()
            val field: SearchField = CommonField.HOST_ID
            writeFieldName(field.fieldName)
            writeStartObject()
            field("type", "terms")
            field("field", field.fieldName)
            // A facet limit of -1 removes the bucket cap, so every matching host comes back.
            limit(-1)
            writeEndObject()
            writeEndObject()
            writeEndObject()
            // Flushing makes the StringWriter hold the complete JSON before toString is called.
            flush()
        }
        val response = solrServer.query(params, writer.toString())
        // Bucket values are turned back into Long host ids with hostIdLong; if there is no facet,
        // the result is empty.
        return response.jsonFacetingResponse.getBucketBasedFacets(CommonField.HOST_ID.fieldName)
            ?.buckets
            ?.map { it.`val`.toString().hostIdLong }
            ?: emptyList()
    }

    /**
     * The database's current list of missing update ids for the host, matched on computer_id.
     */
    private fun queryMissingUpdates(hostId: Long): List<Int> {
        return dbOperations.query(
            "SELECT software_update_id FROM missing_software_updates WHERE computer_id=?",
            arrayOf(hostId),
            RowMapper { rs, _ -> rs.getInt("software_update_id") }
        )
    }

    private fun searchMissingUpdates(hostId: Long): List<Int> {
        val params = MultiMapSolrParams(emptyMap<String, Array<String>>())
        val writer = StringWriter()
        JsonUtils.jsonFactory().createGenerator(writer).apply {
            writeStartObject()
            query("*:*")
            limit(10)
            writeFieldName("filter")
            writeStartArray()
            write("${CommonField.TYPE}:swup_update")
            write("${SwupUpdateField.SWUP_STATUS}:${SoftwareUpdateStatus.MISSING.key}")
            // This third filter narrows the documents to the one host being checked.
            write("${CommonField.HOST_ID}:${hostId(hostId)}")
            writeEndArray()
            writeFieldName("facet")
            writeStartObject()
            val field: SearchField = SwupUpdateField.SWUP_UPDATE_ID
            writeFieldName(field.fieldName)
            writeStartObject()
            field("type", "terms")
            field("field", field.fieldName)
            limit(-1)
            writeEndObject()
            writeEndObject()
            writeEndObject()
            flush()
        }
        val response = solrServer.query(params, writer.toString())
        // Bucket values are parsed as Int update ids so they can be subtracted from the database
        // list; if there is no facet, the result is empty.
        return response.jsonFacetingResponse.getBucketBasedFacets(SwupUpdateField.SWUP_UPDATE_ID.fieldName)
            ?.buckets
            ?.map { it.`val`.toString().toInt() }
            ?: emptyList()
    }
}
