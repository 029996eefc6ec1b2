/*
 * Reads host audit log entries in batches and mirrors them into the Solr index. Each batch is
 * split by entry type: registrations patch the matching existing host documents with first-seen
 * time and readable parent path, while every other entry type becomes a standalone deleted_host
 * document. Existing host documents are found through a JSON filter query, and only those still
 * lacking a first-seen time are patched, so a host that already has one is left unchanged. Each
 * batch is indexed and then committed before the next batch is read.
 */
package com.telteno.fspms.service.search.index

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.write
import com.telteno.common.util.time.formatToUTC
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.HostAuditField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.SolrDocumentBuilder
import com.telteno.fspms.api.search.deletedHostIdentity
import com.telteno.fspms.api.search.valueIn
import com.telteno.fspms.domain.OsRepository
import com.telteno.fspms.service.eventlog.EventLogEntryType
import com.telteno.fspms.service.eventlog.EventLogPosition
import com.telteno.fspms.service.eventlog.HostAuditLogEntry
import com.telteno.fspms.service.eventlog.HostAuditLogService
import com.telteno.fspms.service.search.SolrServer
import com.telteno.fspms.service.search.addDateFieldUpdate
import com.telteno.fspms.service.search.addField
import com.telteno.fspms.service.search.addFieldUpdate
import com.telteno.fspms.service.search.limit
import com.telteno.fspms.service.search.query
import com.telteno.fspms.service.search.returnFields
import java.io.StringWriter
import org.apache.solr.common.SolrDocumentList
import org.apache.solr.common.SolrInputDocument
import org.apache.solr.common.params.MultiMapSolrParams
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

@Component
@Transactional(readOnly = true)
open class HostAuditEntriesIndexService(
    private val solrServer: SolrServer,
    private val osRepository: OsRepository,
    private val hostAuditLogService: HostAuditLogService
) {

    /**
     * With readLatestEntries true, reading resumes from the log service's last position after that
     * position is verified. With false, the whole log is replayed from the start, with no
     * verification and no deletion of earlier deleted_host documents.
     */
    fun index(readLatestEntries: Boolean = true) {
        if (readLatestEntries) {
            // A failed position check ends the run before anything is deleted or read.
            if (!hostAuditLogService.verifyPosition()) {
                return
            }
            // Reading from the start: drop all previously indexed deleted-host documents
            if (hostAuditLogService.lastPosition == EventLogPosition.FROM_START) {
                solrServer.deleteByQuery(listOf("${CommonField.TYPE}:deleted_host"), true)
            }
        }

        val reader = hostAuditLogService.getReader(
            if (readLatestEntries) hostAuditLogService.lastPosition else EventLogPosition.FROM_START
        )

        while (reader.hasNext()) {
            val nextBatch: List<HostAuditLogEntry> = reader.next()

            // Keyed by host identity, so if one batch registers the same identity twice, the later
            // entry wins.
            val hostIdentitiesToLogEntries = mutableMapOf<String, HostAuditLogEntry>()
            val deletedHostDocsBuilder = SolrDocumentListBuilder()
            nextBatch.forEach { logEntry ->
                when (logEntry.type) {
                    // Every type other than HOST_REGISTERED is treated as a deletion entry.
                    EventLogEntryType.HOST_REGISTERED -> hostIdentitiesToLogEntries[logEntry.hostIdentity] = logEntry
                    else -> deletedHostDocsBuilder.deletedHostDocument(logEntry)
                }
            }

            // The Solr round trip is skipped when the batch has no registrations.
            val existingHostDocs = if (hostIdentitiesToLogEntries.isEmpty()) {
                SolrDocumentList()
            } else {
                queryHostDocuments(hostIdentitiesToLogEntries.keys)
            }

            // Documents that already have a first-seen time are left alone, so re-reading a
            // registration does not overwrite that time. The !! relies on each returned document's
            // host identity being one of the map's keys, which the query filter asks for.
            val hostUpdateDocuments = existingHostDocs
                .filter { doc -> doc[HostAuditField.FIRST_SEEN_TIME.fieldName] == null }
                .map { doc ->
                    hostUpdateDocument(
                        doc[CommonField.ID.fieldName].toString(),
                        hostIdentitiesToLogEntries[doc[HostField.HOST_IDENTITY.fieldName]]!!
                    )
                }

            // Host patches are sent first, then the deletion documents; the commit after both
            // closes the batch.
            solrServer.index(hostUpdateDocuments, true)
            solrServer.index(deletedHostDocsBuilder.build(), true)

            solrServer.commit()
        }
    }

    /**
     * Builds a JSON request body that matches host-type documents whose identity is in the given
     * set. Only id, identity and the two audit fields are returned. The row limit equals the set
     * size, which assumes one host document per identity.
     */
    private fun queryHostDocuments(hostIdentities: Set<String>): SolrDocumentList {
        val queryParams = MultiMapSolrParams(
            mapOf(
                returnFields(
                    CommonField.ID,
                    HostField.HOST_IDENTITY,
                    HostAuditField.FIRST_SEEN_TIME,
                    HostAuditField.READABLE_PARENT_PATH
                )
            )
        )
        val writer = StringWriter()
        val json = JsonUtils.jsonFactory().createGenerator(writer)
        json.writeStartObject()
        json.query("*:*")
        json.limit(hostIdentities.size)
        json.writeFieldName("filter")
        json.writeStartArray()
        json.write("${HostField.HOST_IDENTITY}:${valueIn(hostIdentities)}")
        json.write("${CommonField.TYPE}:host")
        json.writeEndArray()
        json.writeEndObject()
        json.flush()
        val queryJson = writer.toString()

        return solrServer.query(queryParams, queryJson).results
    }

    /**
     * The id is derived only from the host identity, so a second deletion entry for the same
     * identity targets the same document id.
     */
    private fun HostAuditLogEntry.deletedHostDocId(): String =
        deletedHostIdentity(hostIdentity)

    /**
     * Produces a partial-update document: the id selects the existing host document, and the two
     * field updates carry the registration timestamp and the parent path.
     */
    private fun hostUpdateDocument(hostDocId: String, hostEntry: HostAuditLogEntry): SolrInputDocument =
        SolrInputDocument().apply {
            addField(CommonField.ID, hostDocId)
            addDateFieldUpdate(HostAuditField.FIRST_SEEN_TIME, hostEntry.timestamp)
            addFieldUpdate(HostAuditField.READABLE_PARENT_PATH, hostEntry.readableParentPath)
        }

    /**
     * Appends one deleted_host document to the builder. The OS dictionary is consulted only when
     * the entry has an operating system, and the deletion time is the entry timestamp formatted as
     * UTC.
     */
    private fun SolrDocumentBuilder.deletedHostDocument(hostEntry: HostAuditLogEntry) {
        startDocument("deleted_host", hostEntry.deletedHostDocId())
        field(HostField.HOST_DISPLAY_NAME, hostEntry.displayName)
        field(HostField.PRODUCT, hostEntry.product)
        field(HostField.HOST_OS, hostEntry.operatingSystem?.let { os -> osRepository.osDictionary[os].toString() })
        field(CommonField.DOMAIN_ID, hostEntry.domainPath)
        field(HostAuditField.READABLE_PARENT_PATH, hostEntry.readableParentPath)
        field(HostAuditField.DELETION_TIME, hostEntry.timestamp.formatToUTC())
        endDocument()
    }
}
