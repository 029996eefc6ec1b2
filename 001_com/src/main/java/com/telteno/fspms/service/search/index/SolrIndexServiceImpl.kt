/*
 * Keeps a Solr index of hosts, alerts, software updates and host audit entries in step with the
 * domain tree and the alert store. When the Solr server starts, or when reindex() is called, each
 * document type's stored schema descriptor is compared with one built from its field enum. Only
 * the types whose descriptor changed are rebuilt, and one commit follows. Scheduled methods poll
 * for new alerts, software updates and audit changes, with the last indexed alert id kept in
 * system config. Event listeners then apply incremental deletes, moves and partial host field
 * updates, all reading the shared disconnectedHostTimeout when host connection status is computed.
 */
package com.telteno.fspms.service.search.index

import com.telteno.common.account.NodePathUtils
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.toJson
import com.telteno.common.json.util.write
import com.telteno.common.sysconf.SystemConfig
import com.telteno.common.util.grouped
import com.telteno.common.util.time.formatToUTC
import com.telteno.fspms.api.domain.AbstractDomainVisitor
import com.telteno.fspms.api.domain.Domain
import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.domain.Host
import com.telteno.fspms.api.domain.HostConnectionStatus
import com.telteno.fspms.api.policy.PolicyCountersUpdatedEvent
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.HostAuditField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.search.SolrDocumentBuilder
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.alertId
import com.telteno.fspms.api.search.hostId
import com.telteno.fspms.api.search.valueIn
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.auth.getAsSystemUser
import com.telteno.fspms.domain.DisconnectedHostTimeoutUpdatedEvent
import com.telteno.fspms.domain.DomainsAddedEvent
import com.telteno.fspms.domain.DomainsMovedEvent
import com.telteno.fspms.domain.DomainsRemovedEvent
import com.telteno.fspms.domain.StatusUpdatedEvent
import com.telteno.fspms.service.eventlog.EventLogMaintenanceService
import com.telteno.fspms.service.hostmessage.AlertsDeletedEvent
import com.telteno.fspms.service.hostmessage.OutdatedAlertsClearedEvent
import com.telteno.fspms.service.search.SearchServiceSetting
import com.telteno.fspms.service.search.SolrServer
import com.telteno.fspms.service.search.SolrServerStartedEvent
import com.telteno.fspms.service.search.returnFields
import com.telteno.fspms.service.search.query
import com.telteno.fspms.service.search.limit
import com.telteno.fspms.service.search.addField
import com.telteno.fspms.service.search.addFieldUpdate
import com.telteno.fspms.service.search.get
import java.io.StringWriter
import org.apache.solr.common.SolrInputDocument
import org.apache.solr.common.params.MultiMapSolrParams
import org.eclipse.jetty.util.log.Log
import org.springframework.context.annotation.Conditional
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service

/**
 * The bean exists only when SolrIndexingEnabledCondition matches, and callers reach it through a
 * class-based scoped proxy.
 */
@Service("solrIndexService")
@Conditional(SolrIndexingEnabledCondition::class)
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
class SolrIndexServiceImpl (
    private val solrServer: SolrServer,
    private val alertDocumentsRetriever: AlertDocumentsRetriever,
    private val hostSoftwareUpdatesIndexService: HostSoftwareUpdatesIndexService,
    private val hostAuditEntriesIndexService: HostAuditEntriesIndexService,

    private val domainTree: DomainTree,
    private val systemConfig: SystemConfig,
    private val eventLogMaintenanceService: EventLogMaintenanceService
) : SolrIndexService {
    private val logger = Log.getLogger(SolrIndexServiceImpl::class.java)

    /**
     * Starts from the domain tree's value at construction and is replaced by timeoutUpdated.
     * setHostConnectionStatus reads it every time a host is indexed.
     */
    private var disconnectedHostTimeout = domainTree.disconnectedHostTimeout

    @EventListener(SolrServerStartedEvent::class)
    fun solrServerStarted() {
        // Any value of this system property, even an empty one, skips automatic reindexing at
        // startup. The public reindex() still forces a full rebuild.
        if (System.getProperty("disableAutoReindex") != null) {
            return
        }
        reindex(false)
    }

    /**
     * Rebuilds all four document types whatever schemas are stored.
     */
    override fun reindex() {
        reindex(true)
    }

    /**
     * A stored schema that is absent (null) never equals the current one, so a fresh index
     * rebuilds every type. Raising a revision number forces a rebuild even when the field names
     * are the same.
     */
    private fun reindex(forced: Boolean) {
        val currentHostSchema = currentSchema (HostField.values(), 1)
        val hostSchemaChanged = forced || querySchema("host.schema") != currentHostSchema
        val currentAlertSchema = currentSchema (AlertField.values(), 2)
        val alertSchemaChanged = forced || querySchema("alert.schema") != currentAlertSchema
        val currentSwupUpdateSchema = currentSchema (SwupUpdateField.values(), 5)
        // The old swup schema is kept in a variable because applyMaintenanceSteps compares its
        // revision after the commit.
        val swupUpdateSchema = querySchema("swup_update.schema")
        val swupUpdateSchemaChanged = forced || swupUpdateSchema != currentSwupUpdateSchema
        val currentHostAuditSchema = currentSchema (HostAuditField.values(), 1)
        val hostAuditSchemaChanged = forced || querySchema("host_audit.schema") != currentHostAuditSchema

        if (!hostSchemaChanged && !alertSchemaChanged && !swupUpdateSchemaChanged && !hostAuditSchemaChanged) {
            logger.info("Re-indexing is not needed")
            return
        }

        logger.info("Re-indexing...")
        val start = System.nanoTime()

        var start1 = System.nanoTime()
        // Host documents are also rebuilt when only the host audit schema changed.
        if (hostSchemaChanged || hostAuditSchemaChanged) {
            logger.info("Re-indexing hosts...")
            // Deleting every host document first keeps hosts that are no longer in the tree from
            // surviving the rebuild.
            solrServer.deleteByQuery(listOf("${CommonField.TYPE}:host"))
            val fullTree = domainTree.getTree(DomainTree.FULL_STATUS)
            // Pending hosts are read as the system user and appended to the full tree, so all of
            // them are indexed in one indexDomainTree call.
            val pendingHosts = getAsSystemUser { domainTree.newHosts }
            (listOf(fullTree) + pendingHosts).toTypedArray().apply {
                indexDomainTree(*this)
            }
            // The schema document is written only after indexing. If an exception is thrown
            // earlier, the old schema stays stored and the next start rebuilds again.
            updateSchema ("host.schema", currentHostSchema)
        }
        val reindexedDomains = System.nanoTime() - start1

        start1 = System.nanoTime()
        if (alertSchemaChanged) {
            logger.info("Re-indexing alerts...")
            solrServer.deleteByQuery(listOf("${CommonField.TYPE}:alert"))
            // indexAlerts starts from id 0 and returns the highest id it reached. Storing that id
            // lets indexLatestAlerts continue from there instead of re-indexing everything.
            val lastAlertId = indexAlerts()

            setLastAlertId(systemConfig, lastAlertId)
            updateSchema ("alert.schema", currentAlertSchema)
        }
        val reindexedAlerts = System.nanoTime() - start1

        start1 = System.nanoTime()
        if(swupUpdateSchemaChanged) {
            logger.info("Re-indexing software updates...")
            solrServer.deleteByQuery(listOf("${CommonField.TYPE}:swup_update"), true)
            // Checks whether any documents survived the delete-by-query, and removes them by id if
            // so.
            forceDocumentsRemoval("${CommonField.TYPE}:swup_update")
            hostSoftwareUpdatesIndexService.index(false)
            updateSchema ("swup_update.schema", currentSwupUpdateSchema)
        }
        val reindexedUpdates = System.nanoTime() - start1

        start1 = System.nanoTime()
        if(hostAuditSchemaChanged) {
            logger.info("Re-indexing deleted hosts...")
            solrServer.deleteByQuery(listOf("${CommonField.TYPE}:deleted_host"), true)
            forceDocumentsRemoval("${CommonField.TYPE}:deleted_host")
            hostAuditEntriesIndexService.index(false)
            updateSchema ("host_audit.schema", currentHostAuditSchema)
        }
        val reindexedDeletedHosts = System.nanoTime() - start1

        start1 = System.nanoTime()
        logger.info("Committing index changes...")
        // This single commit covers the deletes, adds and schema documents of every section above.
        // forceDocumentsRemoval issues its own commit only when survivors were found.
        solrServer.commit()
        val committed = System.nanoTime() - start1

        val reindexed = System.nanoTime() - start
        logger.info("Re-indexed @ ${reindexed.grouped} ns "
            + "(hosts @ ${reindexedDomains.grouped}, alerts @ ${reindexedAlerts.grouped}, software updates @ ${reindexedUpdates.grouped}, deleted hosts @ ${reindexedDeletedHosts.grouped}, committed @ ${committed.grouped})")

        // Runs after the commit, comparing the current swup revision with the previously stored
        // one.
        applyMaintenanceSteps(currentSwupUpdateSchema, swupUpdateSchema)
    }

    private fun applyMaintenanceSteps(
        currentSwupUpdateSchema: String,
        swupUpdateSchema: String?
    ) {
        // With no previous swup schema, the index was new and no maintenance applies.
        if (swupUpdateSchema == null) return
        val logger = Log.getLogger(SolrIndexServiceImpl::class.java)
        val currentRevision = JsonUtils.readJsonNode(currentSwupUpdateSchema).get("revision").intValue()
        val revision = JsonUtils.readJsonNode(swupUpdateSchema).get("revision").intValue()

        // Acts only when the current revision is exactly 4 and the stored one is lower, for
        // example stored 3 against current 4. The disposed count is logged after the latest
        // software updates are re-indexed.
        if (currentRevision == 4 && revision < currentRevision) {
            val updatesCount = eventLogMaintenanceService.disposeInconsistentMissingUpdates()
            indexLatestHostSoftwareUpdates()
            logger.info("Inconsistent missing updates found and fixed: $updatesCount")
        }
    }

    /**
     * Fetches the ids of every document still matching the query, with a very high row limit. If
     * any are found, it deletes them by id and commits. Every exception is logged at info level
     * and swallowed, so a failure here does not stop reindex.
     */
    private fun forceDocumentsRemoval(query: String) {
        try {
            val params = MultiMapSolrParams(
                mapOf(returnFields(CommonField.ID))
            )

            val writer = StringWriter()
            val json = JsonUtils.jsonFactory().createGenerator(writer)
            json.writeStartObject()
            json.query(query)
            json.limit(100000000)
            json.writeEndObject()
            json.flush()

            val queryResponse = solrServer.query(params, writer.toString())
            if (queryResponse.results.isNotEmpty()) {
                logger.info("Delete by query '$query' left some documents not impacted, forcing removal")
                val survivedDocumentIds = queryResponse.results.mapNotNull { doc -> doc[CommonField.ID].toString() }
                // Ids are deleted in batches of 100, so 250 survivors become deleteById calls of
                // 100, 100 and 50.
                survivedDocumentIds.chunked(100).forEach {
                    solrServer.deleteById(it)
                    logger.info("Removed documents ids: $it")
                }

                solrServer.commit()
            }
        } catch (e: Exception) {
            logger.info("Error occurred during forced documents removal", e)
        }
    }

    private fun setLastAlertId(systemConfig: SystemConfig, alertId: Long) {
        systemConfig.setLongSetting(SearchServiceSetting.LAST_INDEXED_ALERT_ID, alertId)
    }

    /**
     * Builds a JSON descriptor from the revision and the sorted union of type-specific and common
     * field names. Sorting makes the string independent of enum order, so only added, removed or
     * renamed fields, or a new revision, change it.
     */
    private fun currentSchema(specificFields: Array<out SearchField>, revision: Int): String {
        class SchemaState(val revision: Int, val fields: List<String>)

        val specificFieldNames = specificFields.mapTo(ArrayList(specificFields.size)) { it.fieldName }
        val commonFieldNames = CommonField.values().mapTo(ArrayList(CommonField.values().size)) { it.fieldName }
        val fields = (specificFieldNames + commonFieldNames).sorted()
        return SchemaState(revision, fields).toJson()
    }

    /**
     * Filters on the document whose id equals the schema key and returns its body_s text. It
     * returns null when no such document exists.
     */
    private fun querySchema(schemaType: String): String? {
        val params = MultiMapSolrParams(emptyMap())

        val writer = StringWriter()
        val json = JsonUtils.jsonFactory().createGenerator(writer)
        json.writeStartObject()
        json.query("*:*")
        json.writeFieldName("filter")
        json.writeStartArray()
        json.write("${CommonField.ID}:$schemaType")
        json.writeEndArray()
        json.writeEndObject()
        json.flush()
        val queryResponse = solrServer.query(params, writer.toString())
        return queryResponse.results.firstOrNull()?.get("body_s")?.toString()
    }

    private fun updateSchema(schemaType: String, schema: String) {
        // The schema document holds only the key as id and the JSON in body_s, so indexing it
        // again with the same id replaces the previous descriptor. It is not committed here.
        val doc = SolrInputDocument(*arrayOf(CommonField.ID.fieldName, schemaType, "body_s", schema))
        solrServer.index(listOf(doc))
    }

    /**
     * Collects host documents from every given domain into one list builder and sends them in a
     * single index call. The call is skipped when no hosts were found.
     */
    fun indexDomainTree(vararg domainTree: Domain) {
        val listBuilder = SolrDocumentListBuilder(1000)

        domainTree.forEach {
            indexDomain(listBuilder, it)
        }

        val documents = listBuilder.build()

        if (documents.isNotEmpty()) {
            solrServer.index(documents)
        }
    }

    /**
     * Joins the ids along pathToRoot with "/" and adds a trailing "/", so ids 1, 5 and 9 become
     * "1/5/9/".
     */
    private fun Domain.nodePath(): String =
        pathToRoot.joinToString(separator = "/", postfix = "/") { it.id.toString() }

    private fun indexDomain(
        builder: SolrDocumentBuilder,
        domain: Domain
    ) {
        // Only visitHost is overridden, so host documents are the only documents this produces.
        domain.accept(object : AbstractDomainVisitor() {
            override fun visitHost(host: Host) {
                // Connection status is set first, so that the HostField values below see the
                // current status and timeout.
                host.setHostConnectionStatus()

                builder.startDocument("host", host.id)
                builder.field(CommonField.DOMAIN_ID, host.nodePath())

                HostField.values().forEach { field ->
                    builder.field(field, field.getValueForHost(host))
                }

                builder.endDocument()
            }
        })
    }


    /**
     * Retrieves alerts in pages of 1000, starting after lastId. lastId advances only when the page
     * retrieved something, and the loop stops once the builder reports the last chunk. If nothing
     * new exists, startingId is returned unchanged.
     */
    private fun indexAlerts(startingId: Long = 0L): Long {
        var lastId = startingId
        do {
            val builder = SolrDocumentListBuilder(1000)
            alertDocumentsRetriever.retrieveAlertDocuments(lastId, 1000, builder)
            val docs = builder.build()
            if (docs.isNotEmpty()) {
                solrServer.index(docs)
            }
            if (builder.retrievedAnything) {
                lastId = builder.lastId
            }
        } while (!builder.lastChunk)
        return lastId
    }

    /**
     * Polls every 10 seconds unless the searchIndex.alerts.pollingInterval property overrides it.
     */
    @Scheduled(fixedRateString = "\${searchIndex.alerts.pollingInterval:10000}")
    fun indexLatestAlerts() {
        val startingId = systemConfig.getLongSetting(SearchServiceSetting.LAST_INDEXED_ALERT_ID)
        val lastAlertId = indexAlerts(startingId)
        // The setting is written only when the id advanced, so idle polls cause no config writes.
        if (lastAlertId > startingId) {
            setLastAlertId(systemConfig, lastAlertId)
        }
    }

    @Scheduled(fixedRateString = "\${searchIndex.hostSoftwareUpdates.pollingInterval:60000}")
    override fun indexLatestHostSoftwareUpdates() {
        hostSoftwareUpdatesIndexService.index(true)
    }

    /**
     * Runs every five minutes by default, with the first run 5 seconds after startup.
     */
    @Scheduled(fixedRateString = "\${searchIndex.hostAudit.pollingInterval:300000}", initialDelay = 5000)
    fun indexHostAuditChanges() {
        hostAuditEntriesIndexService.index(true)
    }

    @Async
    @EventListener
    fun hostAlertsDeleted(event: AlertsDeletedEvent) {
        // Event ids are mapped to Solr document ids through alertId before the delete.
        val alertIds = event.ids.map { alertId(it) }
        solrServer.deleteById(alertIds)
    }

    @Async
    @EventListener
    fun outdatedAlertsCleared(event: OutdatedAlertsClearedEvent) {
        val cleanupTimePoint = event.cleanupTimePoint.formatToUTC()
        // The range "[* TO t}" excludes its upper bound, so only alerts strictly older than the
        // cleanup time are deleted.
        val query = "${CommonField.TYPE}:alert AND ${AlertField.TIMESTAMP}:[* TO $cleanupTimePoint}"
        solrServer.deleteByQuery(listOf(query), false)
    }

    @Async
    @EventListener
    fun domainCreated(event: DomainsAddedEvent) = AuthUtils.runAsSystemUser<Throwable> {
        val builder = SolrDocumentListBuilder(event.domains.size)

        // Each added domain is reloaded with its parents linked, so the path it is indexed under
        // reaches the root. The index call runs even when no documents were built.
        val domains = event.domains.map { getDomainWithParents(it.id) }
        domains.forEach {
            indexDomain(builder, it)
        }

        val documents = builder.build()
        solrServer.index(documents)
    }

    @Async
    @EventListener
    fun domainRemoved(event: DomainsRemovedEvent) {
        val domainIds = event.domainIds
        if (domainIds.isNotEmpty()) {
            // Removes every document whose DOMAIN_ID matches any removed domain id, except
            // deleted_host documents, which are kept.
            val query = "${CommonField.DOMAIN_ID}:${valueIn(event.domainIds)} AND -${CommonField.TYPE}:deleted_host"
            solrServer.deleteByQuery(listOf(query))
        }
    }

    @Async
    @EventListener
    fun domainMoved(event: DomainsMovedEvent) {
        // Documents from all moves share this buffer. It is flushed whenever it reaches 1000 and
        // once more at the end.
        val docs = ArrayList<SolrInputDocument>(1000)
        event.moves.forEach { move ->
            val domainId = move.domainId
            val sourceDomainIds = NodePathUtils.extractIdsAsSet(move.sourcePath)
            val targetDomainIds = NodePathUtils.extractIdsAsSet(move.targetPath)
            // With a parent, only the difference is applied. For example, source ids {1,2,5} and
            // target {1,3,5} give add {3} and remove {2}. Without a parent, the field is set to
            // the target ids.
            val updateMap = if (NodePathUtils.hasParent(move.sourcePath)) {
                mapOf(
                        "add" to (targetDomainIds - sourceDomainIds),
                        "remove" to (sourceDomainIds - targetDomainIds)
                )
            } else {
                mapOf("set" to targetDomainIds)
            }

            val params = MultiMapSolrParams(
                mapOf(returnFields(CommonField.ID))
            )

            val writer = StringWriter()
            val json = JsonUtils.jsonFactory().createGenerator(writer)
            json.writeStartObject()
            json.query("*:*")
            // Caps the documents rewritten for one move at 1,000,000.
            json.limit(1000000)
            json.writeFieldName("filter")
            json.writeStartArray()
            json.write("${CommonField.DOMAIN_ID}:$domainId")
            json.writeEndArray()
            json.writeEndObject()
            json.flush()

            val queryResponse = solrServer.query(params, writer.toString())

            // Each match gets a partial document with its id and the atomic update map, so its
            // other fields stay as indexed.
            queryResponse.results.forEach { document ->
                val documentId = document[CommonField.ID.fieldName].toString()
                val doc = SolrInputDocument()
                doc.addField(CommonField.ID, documentId)
                doc.addField(CommonField.DOMAIN_ID, updateMap)
                docs += doc

                if (docs.size >= 1000) {
                    solrServer.index(docs)
                    docs.clear()
                }
            }
        }
        if (docs.isNotEmpty()) {
            solrServer.index(docs)
        }
    }

    @Async
    @EventListener
    fun timeoutUpdated(event: DisconnectedHostTimeoutUpdatedEvent) {
        // The timeout is stored before recomputing, so every connection status below uses the new
        // value.
        disconnectedHostTimeout = event.timeout

        AuthUtils.runAsSystemUser<Throwable> {
            // The tree is loaded with an empty status list, and only CONNECTION_STATUS is
            // rewritten on each host.
            val tree = domainTree.getTree(emptyList())
            indexUpdatedFields(tree, listOf(HostField.CONNECTION_STATUS))
        }
    }

    @EventListener
    fun policyCountersUpdated(event: PolicyCountersUpdatedEvent) = AuthUtils.runAsSystemUser<Throwable> {
        // Minimal hosts carry only an id and a policy counter. Only POLICY_IN_USE is written, with
        // softCommit set to true.
        val hosts = event.hostIdToCounter.map { (id, policyCounter) ->
            Host.host().id(id.toLong()).policyCounter(policyCounter).build()
        }

        hosts.forEach {
            indexUpdatedFields(it, listOf(HostField.POLICY_IN_USE), true)
        }
    }

    @EventListener
    fun statusUpdated(event: StatusUpdatedEvent) = AuthUtils.runAsSystemUser<Throwable> {
        event.updatedStatuses.forEach { mergeResult ->
            val host = getDomainWithParents(mergeResult.hostId)
            host.setStatusInfo(mergeResult.statusData.oidToValueMap)
            // The host's last connection time is set to the current time for every merged status.
            host.lastConnectionTime = System.currentTimeMillis()

            if (mergeResult.statusData.isFullStatus) {
                // reindex whole host
                val hostAuditDocument = queryHostAuditDocument(host.id)
                indexDomainTree(host)
                hostAuditDocument?.let {
                    solrServer.index(listOf(hostAuditDocument))
                }
            } else {
                // A field is rewritten when it is always indexed or when any one of its OIDs came
                // in this update.
                val updatedFields = HostField.values().filter { field ->
                    field.isAlwaysIndexed || field.oids.any { mergeResult.statusData.oidToValueMap.containsKey(it) }
                }

                updateHostWithMissingStatus(updatedFields, mergeResult.statusData.oidToValueMap.keys, host)

                indexUpdatedFields(host, updatedFields)
            }
        }
    }

    /**
     * Finds the host document whose DOMAIN_ID matches the host id. It returns a partial update
     * carrying that document's id and current audit field values, or null when no such document
     * exists.
     */
    private fun queryHostAuditDocument(hostId: Long): SolrInputDocument? {
        val params = MultiMapSolrParams(
            mapOf(returnFields(CommonField.ID, HostAuditField.FIRST_SEEN_TIME, HostAuditField.READABLE_PARENT_PATH))
        )

        val writer = StringWriter()
        val json = JsonUtils.jsonFactory().createGenerator(writer)
        json.writeStartObject()
        json.query("*:*")
        json.writeFieldName("filter")
        json.writeStartArray()
        json.write("${CommonField.DOMAIN_ID}:$hostId")
        json.write("${CommonField.TYPE}:host")
        json.writeEndArray()
        json.writeEndObject()
        json.flush()
        val queryResponse = solrServer.query(params, writer.toString())

        val doc = queryResponse.results.firstOrNull() ?: return null

        val result = SolrInputDocument()
        result.addField(CommonField.ID, doc[CommonField.ID.fieldName])
        result.addFieldUpdate(HostAuditField.FIRST_SEEN_TIME, doc[HostAuditField.FIRST_SEEN_TIME.fieldName])
        result.addFieldUpdate(HostAuditField.READABLE_PARENT_PATH, doc[HostAuditField.READABLE_PARENT_PATH.fieldName])
        return result
    }

    /**
     * Throws IllegalStateException when the domain tree has no path for the id. Walking the path,
     * each domain without a parent is linked to the element before it, and the last element is
     * returned.
     */
    private fun getDomainWithParents(domainId: Long): Domain {
        val domainPath = domainTree.getDomainPath(domainId)
            .orElseThrow { IllegalStateException("Domain not found for id = $domainId") }

        var parent = domainPath.first()

        domainPath.iterator().let { iterator ->
            iterator.next()
            while (iterator.hasNext()) {
                val domain = iterator.next()
                if (domain.parent == null) {
                    domain.initParent(parent)
                }
                parent = domain
            }
        }

        return domainPath.last()
    }

    /**
     * Sends one partial update per visited host, made of its hostId and the listed fields, passing
     * softCommit through.
     */
    private fun indexUpdatedFields(domain: Domain, updatedFields: List<HostField>, softCommit: Boolean = false) {
        domain.accept(object : AbstractDomainVisitor() {
            override fun visitHost(host: Host) {
                host.setHostConnectionStatus()

                val doc = SolrInputDocument()
                doc.addField(CommonField.ID, hostId(host.id))
                updatedFields.forEach { field ->
                    doc.addFieldUpdate(field, field.getValueForHost(host))
                }
                solrServer.index(listOf(doc), softCommit)
            }
        })
    }

    /**
     * Fetches from the domain tree the OIDs that the selected fields need but the update lacks.
     * For example, a field using OIDs a and b, with only a received, triggers a fetch of b.
     */
    private fun updateHostWithMissingStatus(updatedFields: List<HostField>, updatedOids: Set<String>, host: Domain) {
        val oids = updatedFields.flatMap { it.oids }.distinct()
        val missingOids = oids.filter { !updatedOids.contains(it) }
        if (missingOids.isNotEmpty()) {
            val statusInfo = domainTree.getStatusInfo(host.id, missingOids)
            statusInfo.forEach { (key, value) ->
                host.setStatusInfo(key, value)
            }
        }
    }

    private fun Domain.setHostConnectionStatus() {
        // The status is computed from this domain and the current timeout, and its id is stored
        // under "host.connection_status".
        setStatusInfo(
            "host.connection_status",
            HostConnectionStatus.getHostConnectionStatus(this, disconnectedHostTimeout).id
        )
    }
}
