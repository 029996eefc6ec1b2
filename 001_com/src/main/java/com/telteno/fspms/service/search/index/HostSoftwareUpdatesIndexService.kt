/*
 * Replays host software update log entries in batches into swup_update Solr documents, one per
 * host and update pair. For each batch, entries whose document does not exist yet get a base
 * document built from the host's tree node path and the software update's details. Entries that
 * cannot be built are dropped from the rest of that batch. The remaining entries then get a
 * lifecycle timestamp update, after which the touched documents are read back and their status is
 * recomputed from the stored timestamps. Node paths and software updates are cached across all
 * batches of one run, and each batch is committed before the next one is read.
 */
package com.telteno.fspms.service.search.index

import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.common.db.tree.TreeRepository
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.write
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.SoftwareUpdateStatus
import com.telteno.fspms.api.search.SolrDocumentBuilder
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_BULLETIN_ID
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_CATEGORY
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_CVE_ID
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_DESCRIPTION_URL
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_HOST_DISCOVERY_TIME
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_HOST_INSTALL_TIME
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_HOST_STOPPED_REPORTING_DISCOVERY_TIME
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_HOST_STOPPED_REPORTING_INSTALL_TIME
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_INSTALLATION_RESULT
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_KB
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_PATCH_NAME
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_PRODUCT_NAME
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_SERVICE_PACK_NAME
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_STATUS
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_UPDATE_ID
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_UPDATE_NAME
import com.telteno.fspms.api.search.SwupUpdateField.SWUP_VENDOR
import com.telteno.fspms.api.search.getCategoryValue
import com.telteno.fspms.api.search.hostId
import com.telteno.fspms.api.search.swupUpdateDocumentId
import com.telteno.fspms.api.search.valueIn
import com.telteno.fspms.api.su.SoftwareUpdateService
import com.telteno.fspms.service.eventlog.EventLogEntryType.MISSING_UPDATE_DISCOVERED
import com.telteno.fspms.service.eventlog.EventLogEntryType.MISSING_UPDATE_STOPPED_REPORTING
import com.telteno.fspms.service.eventlog.EventLogEntryType.UPDATE_INSTALLATION_STATUS_CHANGED
import com.telteno.fspms.service.eventlog.EventLogEntryType.UPDATE_INSTALLATION_STATUS_STOPPED_REPORTING
import com.telteno.fspms.service.eventlog.EventLogPosition
import com.telteno.fspms.service.eventlog.HostSoftwareUpdatesLogEntry
import com.telteno.fspms.service.eventlog.HostSoftwareUpdatesLogService
import com.telteno.fspms.service.search.SolrServer
import com.telteno.fspms.service.search.addDateFieldUpdate
import com.telteno.fspms.service.search.addField
import com.telteno.fspms.service.search.addFieldUpdate
import com.telteno.fspms.service.search.limit
import com.telteno.fspms.service.search.query
import com.telteno.fspms.service.search.returnFields
import com.telteno.psp.service.su.InstallationResult
import com.telteno.psp.service.su.SoftwareUpdate
import java.io.StringWriter
import java.util.Date
import org.apache.solr.common.SolrDocument
import org.apache.solr.common.SolrDocumentList
import org.apache.solr.common.SolrInputDocument
import org.apache.solr.common.params.MultiMapSolrParams
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

/**
 * These are the fields read back when recomputing status: the four lifecycle timestamps plus
 * status and installation result.
 */
val SWUP_STATUS_FIELDS: Array<SearchField> = arrayOf(
    SwupUpdateField.SWUP_STATUS,
    SwupUpdateField.SWUP_HOST_DISCOVERY_TIME,
    SwupUpdateField.SWUP_HOST_INSTALL_TIME,
    SwupUpdateField.SWUP_HOST_STOPPED_REPORTING_DISCOVERY_TIME,
    SwupUpdateField.SWUP_HOST_STOPPED_REPORTING_INSTALL_TIME,
    SwupUpdateField.SWUP_INSTALLATION_RESULT
)

@Component
@Transactional(readOnly = true)
class HostSoftwareUpdatesIndexService(
    private val solrServer: SolrServer,
    private val treeRepository: TreeRepository,
    private val softwareUpdateService: SoftwareUpdateService,
    private val hostUpdatesLogService: HostSoftwareUpdatesLogService
) {

    private val logger: Logger = LoggerFactory.getLogger(HostSoftwareUpdatesIndexService::class.java)

    // Follows the same resume rule as the audit indexer. With true, reading continues from the
    // verified last position, and all swup_update documents are deleted first when that position
    // is the start. With false, everything is replayed without verification.
    fun index(readLatestUpdates: Boolean = true,) {
        if (readLatestUpdates) {
            if (!hostUpdatesLogService
                .verifyPosition()) {
                return
            }

            if (hostUpdatesLogService.lastPosition == EventLogPosition.FROM_START) {
                // A read from the start rebuilds every swup_update document, so the earlier ones
                // are removed first.
                solrServer.deleteByQuery(listOf("${CommonField.TYPE}:swup_update"), softCommit = true)
            }
        }

        val reader = hostUpdatesLogService.getReader(if (readLatestUpdates) {
            hostUpdatesLogService.lastPosition
        } else {
            EventLogPosition.FROM_START
        })

        // Both caches live for one index() call and are shared by every batch. A host or update is
        // fetched at most once per run, unless its earlier lookup returned nothing, in which case
        // it is fetched again in a later batch.
        val nodePathsCache = mutableMapOf<Long, String>()
        val softwareUpdatesCache = mutableMapOf<Int, SoftwareUpdate>()

        while (reader.hasNext()) {
            val nextBatch = reader.next()
            // Base documents are indexed with a soft commit first, so the status query later in
            // this batch can find documents created in this same batch.
            val skippedDocuments = createAndIndexBaseDocuments(nextBatch, nodePathsCache, softwareUpdatesCache)
            // Entries whose base document could not be created are removed, so no timestamp update
            // is sent for a document that does not exist.
            val validLogEntries = filterValidDocuments(nextBatch, skippedDocuments)

            // Status is derived from the stored timestamps, so the timestamps must be written
            // before the status is recomputed.
            if (validLogEntries.isNotEmpty()) {
                updateLifecycleTimestampFields(validLogEntries)
                updateStatusFields(validLogEntries)
            }

            solrServer.commit()
        }
    }

    // Returns the input list itself when nothing was skipped.
    private fun filterValidDocuments(
        entries: List<HostSoftwareUpdatesLogEntry>,
        invalidDocumentsIds: Set<String>
    ): List<HostSoftwareUpdatesLogEntry> {
        return if (invalidDocumentsIds.isNotEmpty()) {
            entries.filterNot { invalidDocumentsIds.contains(it.documentId) }
        } else {
            entries
        }
    }

    // Returns the ids of entries that got no base document, either because their host has no node
    // path or because their software update was not found. Entries whose document already exists
    // are not checked and never appear in the result.
    private fun createAndIndexBaseDocuments(
        logEntries: List<HostSoftwareUpdatesLogEntry>,
        nodePathsCache: MutableMap<Long, String>,
        softwareUpdatesCache: MutableMap<Int, SoftwareUpdate>
    ): Set<String> {
        val skippedDocumentsIds = linkedSetOf<String>()
        // Duplicate entries for one host/update pair collapse here, so one query covers each
        // distinct document.
        val updatedDocumentIds = logEntries.map { it.documentId }.toSet()
        val updatesWithoutBaseDocument = getUpdatesWithoutBaseDocuments(updatedDocumentIds, logEntries)

        appendNewPaths(nodePathsCache, updatesWithoutBaseDocument)
        appendNewUpdates(softwareUpdatesCache, updatesWithoutBaseDocument)
        val builder = SolrDocumentListBuilder()

        for (logEntry in updatesWithoutBaseDocument) {
            // A missing node path skips the entry silently, whereas a missing software update is
            // logged.
            if (!nodePathsCache.containsKey(logEntry.hostId)) {
                skippedDocumentsIds.add(logEntry.documentId)
                continue
            }
            val nodePath = nodePathsCache.getValue(logEntry.hostId)
            val softwareUpdate = softwareUpdatesCache[logEntry.updateId]
            if (softwareUpdate != null) {
                builder.swupBaseDocument(logEntry, nodePath, softwareUpdate)
            } else {
                logger.error("Failed to find software update with id = ${logEntry.updateId}, entry for host with id = ${logEntry.hostId} is skipped")
                skippedDocumentsIds.add(logEntry.documentId)
            }
        }

        val baseDocuments = builder.build()

        // The Solr call is skipped when every entry already had a document or was skipped.
        if (baseDocuments.isNotEmpty()) {
            solrServer.index(baseDocuments, softCommit = true)
        }

        return skippedDocumentsIds
    }

    // Queries only the id field of the batch's documents and keeps the entries whose id is not
    // returned. Several entries with the same id all pass through together.
    private fun getUpdatesWithoutBaseDocuments(
        updatedDocumentIds: Set<String>,
        logEntries: List<HostSoftwareUpdatesLogEntry>
    ): List<HostSoftwareUpdatesLogEntry> {
        val existingDocuments = querySoftwareUpdateDocuments(updatedDocumentIds, CommonField.ID)
        val existingDocumentsIds = existingDocuments.map { it.get(CommonField.ID.fieldName).toString() }.toSet()

        return logEntries.filter { !existingDocumentsIds.contains(it.documentId) }

    }

    // Each entry becomes a partial update on its own document that writes the one timestamp field
    // its type maps to; for example, MISSING_UPDATE_STOPPED_REPORTING writes
    // SWUP_HOST_STOPPED_REPORTING_DISCOVERY_TIME. Any other type throws, and the exception leaves
    // index() after the base documents were already indexed.
    private fun updateLifecycleTimestampFields(logEntries: List<HostSoftwareUpdatesLogEntry>) {
        val documents = logEntries.map { logEntry ->
            SolrInputDocument().apply {
                addField(CommonField.ID, logEntry.documentId)
                when (logEntry.type) {
                    MISSING_UPDATE_DISCOVERED ->
                        addDateFieldUpdate(SWUP_HOST_DISCOVERY_TIME, logEntry.timestamp)
                    MISSING_UPDATE_STOPPED_REPORTING ->
                        addDateFieldUpdate(SWUP_HOST_STOPPED_REPORTING_DISCOVERY_TIME, logEntry.timestamp)
                    UPDATE_INSTALLATION_STATUS_CHANGED ->
                        addDateFieldUpdate(SWUP_HOST_INSTALL_TIME, logEntry.timestamp)
                    UPDATE_INSTALLATION_STATUS_STOPPED_REPORTING ->
                        addDateFieldUpdate(SWUP_HOST_STOPPED_REPORTING_INSTALL_TIME, logEntry.timestamp)
                    else -> throw IllegalArgumentException("Software update type is expected")
                }

                // Only installation status changes carry a result, and a null result adds no
                // result update.
                if (logEntry.type == UPDATE_INSTALLATION_STATUS_CHANGED && logEntry.installationResult != null) {
                    this.addFieldUpdate(SWUP_INSTALLATION_RESULT, logEntry.installationResult.key())
                }
            }
        }

        solrServer.index(documents, softCommit = true)
    }

    // Reads back the status fields of every touched document, so the status reflects timestamps
    // written in all earlier batches, not only this one.
    private fun updateStatusFields(logEntries: List<HostSoftwareUpdatesLogEntry>) {
        val updatedIds = logEntries.map { it.documentId }.toSet()
        val documents = querySoftwareUpdateDocuments(updatedIds, CommonField.ID, *SWUP_STATUS_FIELDS)
        val updatedDocuments = documents.map { document ->
            SolrInputDocument().apply {
                addField(CommonField.ID, document.get(CommonField.ID.fieldName))
                val updateStatus = document.updateStatus
                addFieldUpdate(SWUP_STATUS, updateStatus.key)
                // This covers an update that was rediscovered after it had stopped being reported,
                // with no install seen since the latest discovery; in that case the installation
                // result field is set to null on the update document.
                if (updateStatus == SoftwareUpdateStatus.MISSING_SECOND_TIME && document.hasNoInstallationAttempts) {
                    setField(SWUP_INSTALLATION_RESULT.fieldName, null)
                }
            }
        }

        if (updatedDocuments.isNotEmpty()) {
            solrServer.index(updatedDocuments, softCommit = true)
        }
    }

    private val SolrDocument.hasNoInstallationAttempts: Boolean
        get() {
            // The non-null cast is reached only for MISSING_SECOND_TIME documents, because the &&
            // checks status first, and that status is never returned without a discovery time.
            val discoveryTime = this[SWUP_HOST_DISCOVERY_TIME.fieldName] as Date
            val installTime = this[SWUP_HOST_INSTALL_TIME.fieldName] as Date?

            // Check that logs has no information about installation attempts
            // rule: no install time, or install time earlier than discovery time
            return installTime == null || discoveryTime.after(installTime)
        }

    // Derives the status from the four timestamps and the result. Example: discovered at t1,
    // stopped reporting at t2 later than t1, then installed at t3 with a successful result and no
    // install stop time, gives INSTALLED. If t1 were later than t2, the status would be
    // MISSING_SECOND_TIME whatever the install data.
    private val SolrDocument.updateStatus: SoftwareUpdateStatus
        get() {
            val discoveryTime = this[SWUP_HOST_DISCOVERY_TIME.fieldName] as Date?
            val installTime = this[SWUP_HOST_INSTALL_TIME.fieldName] as Date?
            val discoveryStopTime = this[SWUP_HOST_STOPPED_REPORTING_DISCOVERY_TIME.fieldName] as Date?
            val installStopTime = this[SWUP_HOST_STOPPED_REPORTING_INSTALL_TIME.fieldName] as Date?
            val installationResult = this[SWUP_INSTALLATION_RESULT.fieldName]

            return when {
                // When no discovery is recorded, only a successful install counts; otherwise the
                // update is treated as no longer reported.
                discoveryTime == null -> {
                    if (installTime != null && isSuccessful(installationResult)) {
                        SoftwareUpdateStatus.INSTALLED
                    } else {
                        SoftwareUpdateStatus.NOT_REPORTED_ANYMORE
                    }
                }
                discoveryStopTime == null -> SoftwareUpdateStatus.MISSING
                // Rediscovered after it had stopped being reported. Equal times fall through to
                // the install checks.
                discoveryTime.after(discoveryStopTime) -> SoftwareUpdateStatus.MISSING_SECOND_TIME
                installTime == null -> SoftwareUpdateStatus.NOT_REPORTED_ANYMORE
                // An install stop later than the install time overrides the result; equal times
                // fall through to the result check.
                installStopTime != null && installStopTime.after(installTime) -> SoftwareUpdateStatus.NOT_REPORTED_ANYMORE
                isSuccessful(installationResult) -> SoftwareUpdateStatus.INSTALLED
                else -> SoftwareUpdateStatus.NOT_REPORTED_ANYMORE
            }
        }

    // Compares against the result's key, the same form that updateLifecycleTimestampFields stores.
    private fun isSuccessful(value: Any?): Boolean {
        return value == InstallationResult.INSTALLATION_SUCCESSFUL.key()
    }

    // The id is built from host id and update id, so each host/update pair maps to one document
    // id.
    private val HostSoftwareUpdatesLogEntry.documentId: String
        get() {
            return swupUpdateDocumentId(hostId, updateId)
        }

    // Matches swup_update documents whose id is in the set and returns only the requested fields.
    // Rows are capped at the set size, which fits because the ids are distinct.
    private fun querySoftwareUpdateDocuments(ids: Set<String>, vararg fields: SearchField): SolrDocumentList {
        val queryParams = MultiMapSolrParams(mapOf(returnFields(*fields)))
        val writer = StringWriter()
        val json = JsonUtils.jsonFactory().createGenerator(writer)
        json.writeStartObject()
        json.query("*:*")
        json.limit(ids.size)
        json.writeFieldName("filter")
        json.writeStartArray()
        json.write("${CommonField.ID}:${valueIn(ids)}")
        json.write("${CommonField.TYPE}:swup_update")
        json.writeEndArray()
        json.writeEndObject()
        json.flush()
        val response = solrServer.query(queryParams, writer.toString())
        return response.results
    }

    // Looks up tree node paths only for hosts absent from the cache. Hosts that the repository
    // returns no path for stay absent and are skipped by the caller.
    private fun appendNewPaths(cache: MutableMap<Long, String>, entries: List<HostSoftwareUpdatesLogEntry>) {
        val hostIds = cache.keys
        val newHostIds = entries.map { it.hostId }.filterNot { hostIds.contains(it) }.toSet()
        if (newHostIds.isNotEmpty()) {
            val nodePaths = treeRepository.getNodePaths(newHostIds, false)
            cache.putAll(nodePaths)
        }
    }

    private fun appendNewUpdates(
        cache: MutableMap<Int, SoftwareUpdate>,
        entries: List<HostSoftwareUpdatesLogEntry>
    ) {
        val updateIds = cache.keys
        // Unlike the host ids, these are not deduplicated, so repeated update ids in a batch are
        // passed to the service as they are.
        val newUpdateIds = entries.map { it.updateId }.filterNot { updateIds.contains(it) }
        if (newUpdateIds.isNotEmpty()) {
            val softwareUpdatesByIds = softwareUpdateService.getSoftwareUpdatesByIds(newUpdateIds)
            softwareUpdatesByIds.forEach { cache[it.id] = it }
        }
    }

    // Writes the static part of a swup_update document: the host, the domain path and the software
    // update's descriptive fields. The lifecycle and status fields are added later through partial
    // updates.
    private fun SolrDocumentBuilder.swupBaseDocument(
        logEntry: HostSoftwareUpdatesLogEntry,
        nodePath: String,
        softwareUpdate: SoftwareUpdate
    ) {
        startDocument("swup_update", logEntry.documentId)

        field(CommonField.HOST_ID, hostId(logEntry.hostId))
        field(CommonField.DOMAIN_ID, nodePath)

        field(SWUP_BULLETIN_ID, softwareUpdate.bulletinId)

        field(SWUP_PRODUCT_NAME, softwareUpdate.productName)

        field(SWUP_SERVICE_PACK_NAME, softwareUpdate.servicePackName)

        field(SWUP_PATCH_NAME, softwareUpdate.patchName)

        field(SWUP_UPDATE_ID, softwareUpdate.id.toString())

        field(SWUP_CATEGORY, getCategoryValue(softwareUpdate.category, softwareUpdate.severity))

        field(SWUP_VENDOR, softwareUpdate.vendorName)

        field(SWUP_UPDATE_NAME, softwareUpdate.updateName)

        field(SWUP_CVE_ID, softwareUpdate.cveIds)

        field(SWUP_KB, softwareUpdate.kb)

        field(SWUP_DESCRIPTION_URL, softwareUpdate.descriptionUrl)

        endDocument()
    }

}
