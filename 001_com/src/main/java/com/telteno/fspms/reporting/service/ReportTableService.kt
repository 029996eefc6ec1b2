/*
 * Builds report tables from a search index: each row is a map keyed by column name, and each table
 * also carries column-type hints and a total count. The host, deleted-host and alert reports each
 * run one filtered, sorted and limited search, then map every returned document to a row. The
 * infection and software-update reports work in two stages. First, a faceted search groups
 * documents and yields per-group host counts and one document id per group. Then those documents
 * are fetched by id (in batches of batchSize for updates), and the computed values are joined back
 * into the rows. No state is shared between calls beyond the injected search service, the batch
 * size and the fixed column-type maps.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.fieldFacet
import com.telteno.fspms.api.search.fieldFacetNoLimit
import com.telteno.fspms.api.search.hostIdLong
import com.telteno.fspms.api.search.hostIdentity
import com.telteno.fspms.api.search.HostAuditField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.Query
import com.telteno.fspms.api.search.filter
import com.telteno.fspms.api.search.filterByType
import com.telteno.fspms.api.search.filterTime
import com.telteno.fspms.api.search.limit
import com.telteno.fspms.api.search.returnFields
import com.telteno.fspms.api.search.sortBy
import com.telteno.fspms.api.search.valueIn
import com.telteno.fspms.api.search.RelativeBoundary
import com.telteno.fspms.api.search.RelativeBoundaryType
import com.telteno.fspms.api.search.SearchDocument
import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.search.SearchService
import com.telteno.fspms.api.search.SoftwareUpdateStatus
import com.telteno.fspms.api.search.SortOrder
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.TimeRange
import com.telteno.fspms.reporting.dto.ReportColumnType
import com.telteno.fspms.reporting.dto.ReportTable
import com.telteno.fspms.reporting.dto.getEmptyReportsTable
import com.telteno.psp.service.su.Category
import com.telteno.psp.service.su.SoftwareUpdate
import java.util.Date
import kotlin.math.min
import org.springframework.stereotype.Service

@Service
class ReportTableService(
    private val searchService: SearchService,
    private val batchSize: Int = BATCH_DOCUMENTS_SIZE
) {

    /**
     * Requested row counts pass through toLimitValue, so -1 asks for as many rows as the search
     * service allows.
     */
    fun getHostProperties(rowCount: Int, domainId: Long): ReportTable {
        val query = filter(CommonField.TYPE to "host").returnFields(
                CommonField.ID,
                HostField.HOST_DISPLAY_NAME,
                HostField.PRODUCT,
                HostField.HOST_OS,
                HostField.HOST_DNS_NAMES,
                HostField.HOST_IP_ADDRESSES,
                HostField.LAST_CONNECTION_TIME,
                HostField.HOST_IDENTITY
        ).limit(rowCount.toLimitValue())
        val searchResults = searchService.search(query, domainId)
        // The total passed on is numFound, so it can exceed the number of rows when the limit cuts
        // the result, e.g. 40 rows shown out of 250 found.
        val tableData = searchResults.items.map { toHostPropertiesRow(it) }
        return ReportTable(
                tableData,
                mapOf(
                        "displayName" to ReportColumnType.HOST_LINK,
                        "lastConnectionTime" to ReportColumnType.DATE
                ),
                searchResults.numFound
        )
    }

    /**
     * The display name becomes a nested map holding the name and the numeric host id, which the
     * HOST_LINK column type declared by getHostProperties pairs with.
     */
    fun toHostPropertiesRow(document: SearchDocument): Map<String, Any?> = with(document) {
        val hostLink = mapOf(
                "name" to getStringValue(HostField.HOST_DISPLAY_NAME),
                "id" to getStringValue(CommonField.ID).hostIdLong
        )
        mapOf(
                "displayName" to hostLink,
                "product" to getStringValue(HostField.PRODUCT),
                "operatingSystem" to getStringValue(HostField.HOST_OS),
                "dns" to getStringValue(HostField.HOST_DNS_NAMES),
                "ip" to getStringValue(HostField.HOST_IP_ADDRESSES),
                "lastConnectionTime" to getDateValue(HostField.LAST_CONNECTION_TIME),
                "hostIdentity" to getStringValue(HostField.HOST_IDENTITY)
        )
    }

    /**
     * The host id is passed where the other reports pass a domain id, so the search is scoped by
     * that id. At most the 100 newest alerts from the last seven days are returned.
     */
    fun getHostAlerts(hostId: Long): ReportTable {
        val lastWeek = TimeRange(RelativeBoundary(7, RelativeBoundaryType.DAYS))
        val query = filter(
                CommonField.TYPE to "alert"
        ).filterTime(
                AlertField.TIMESTAMP to lastWeek
        ).returnFields(
                AlertField.ALERT_SEVERITY,
                AlertField.ALERT_SOURCE,
                AlertField.ALERT_ACTION,
                AlertField.INFECTION_NAME,
                AlertField.TIMESTAMP
        ).sortBy(AlertField.TIMESTAMP, SortOrder.DESC).limit(100)
        val results = searchService.search(query, hostId)
        return createTable(
                results.items,
                listOf(
                        AlertField.ALERT_SEVERITY,
                        AlertField.ALERT_SOURCE,
                        AlertField.ALERT_ACTION,
                        AlertField.INFECTION_NAME,
                        AlertField.TIMESTAMP
                ),
                results.numFound
        )
    }

    /**
     * Row keys are the fields' names, and only date-time fields get a column type (DATE), keyed by
     * the same names. The total defaults to the number of documents given.
     */
    private fun createTable(docs: List<SearchDocument>, columns: List<SearchField>, totalRows: Long = docs.size.toLong())
            : ReportTable {
        val rows = docs.map { doc -> toTableRow(doc, columns) }
        val dateColumns = columns.filter { it.isDateTime }
        val columnTypes = dateColumns.associate { it.fieldName to ReportColumnType.DATE }
        return ReportTable(rows, columnTypes, totalRows, "")
    }

    private fun toTableRow(doc: SearchDocument, columns: List<SearchField>): Map<String, Any?> {
        // A LinkedHashMap keeps the row's keys in the order of the columns list.
        val row: MutableMap<String, Any?> = LinkedHashMap()
        columns.forEach {
            row[it.fieldName] = if (it.isDateTime) {
                doc.getDateValue(it)
            } else {
                doc.getStringValue(it)
            }
        }
        return row
    }

    /**
     * Groups missing updates by product name, then by update. For each update, the ID facet's
     * first bucket gives one document id, the HOST_ID facet's bucket count gives the host count,
     * and the optional bulletin facet gives bulletin ids.
     */
    fun getAllMissingSoftwareUpdates(domainId: Long): ReportTable {
        val query = filterByType("swup_update").filter(SwupUpdateField.SWUP_STATUS to SoftwareUpdateStatus.MISSING.key)
                .fieldFacetNoLimit(SwupUpdateField.SWUP_PRODUCT_NAME) {
                    ReportTableServiceGetAllMissingSoftwareUpdatesFacetResultsClosure.invoke()
                }
        val facetResults = searchService.search(query, domainId)
        // With no facets the report is empty with a total of 0, and no document lookup is made.
        if (facetResults.facets.isEmpty()) {
            return ReportTable(emptyList(), missingSoftwareUpdateColumnTypes, 0)
        }
        val rootFacet = facetResults.facets.first()
        val infoByDocumentId = rootFacet.buckets.flatMap { productNameBucket ->
            productNameBucket.facets.first().buckets.map { updateNameBucket ->
                val documentId = updateNameBucket.facets.first { it.field == CommonField.ID }.buckets.first().value
                val hostCount = updateNameBucket.facets.first { it.field == CommonField.HOST_ID }.numberOfBuckets
                val bulletinFacet = updateNameBucket.facets.firstOrNull { it.field == SwupUpdateField.SWUP_BULLETIN_ID }
                // Bulletin ids fall back to an empty list when the bulletin facet is absent.
                val bulletinIds = bulletinFacet?.buckets?.map { it.value } ?: emptyList()
                documentId to SoftwareUpdateShortComputedInfo(hostCount, bulletinIds)
            }
        }.toMap()
        // The default filter builder is used here, so no time range is applied to this lookup.
        val softwareUpdateDocuments = getSoftwareUpdates(infoByDocumentId.keys, domainId)
        val rows = softwareUpdateDocuments.toRowValues(ReportTableServiceGetAllMissingSoftwareUpdatesRowsClosure(infoByDocumentId))
        val sortedRows = rows.sortedWith(
                compareBy(
                        ReportTableServiceGetAllMissingSoftwareUpdatesSortedRowsClosure,
                        ReportTableServiceGetAllMissingSoftwareUpdatesSortedRowsClosure2
                )
        )
        // The total is the number of rows built, not a search count.
        return ReportTable(sortedRows, missingSoftwareUpdateColumnTypes, sortedRows.size.toLong())
    }

    /**
     * Hosts whose first-seen time falls in the range are listed newest first, up to the limited
     * row count; the total is the search's numFound.
     */
    fun getRegisteredHosts(rowCount: Int, timeRange: TimeRange, domainId: Long): ReportTable {
        val query = filter(CommonField.TYPE to "host").filterTime(
                HostAuditField.FIRST_SEEN_TIME to timeRange
        ).returnFields(
                HostField.HOST_IDENTITY,
                HostField.HOST_DISPLAY_NAME,
                HostField.PRODUCT,
                HostField.HOST_OS,
                HostAuditField.READABLE_PARENT_PATH,
                HostAuditField.FIRST_SEEN_TIME
        ).sortBy(HostAuditField.FIRST_SEEN_TIME, SortOrder.DESC).limit(rowCount.toLimitValue())
        val searchResults = searchService.search(query, domainId)
        val tableData = searchResults.items.map {
            mapOf(
                    "hostIdentity" to it.getStringValue(HostField.HOST_IDENTITY),
                    "displayName" to it.getStringValue(HostField.HOST_DISPLAY_NAME),
                    "product" to it.getStringValue(HostField.PRODUCT),
                    "operatingSystem" to it.getStringValue(HostField.HOST_OS),
                    "domain" to it.getStringValue(HostAuditField.READABLE_PARENT_PATH),
                    "firstSeenTime" to it.getDateValue(HostAuditField.FIRST_SEEN_TIME)
            )
        }
        return ReportTable(
                tableData,
                mapOf("firstSeenTime" to ReportColumnType.DATE),
                searchResults.numFound
        )
    }

    /**
     * Deleted hosts are queried by their own document type and deletion time. Their identity is
     * derived from the document id rather than read from a stored field.
     */
    fun getDeletedHosts(rowCount: Int, timeRange: TimeRange, domainId: Long): ReportTable {
        val query = filter(CommonField.TYPE to "deleted_host").filterTime(
                HostAuditField.DELETION_TIME to timeRange
        ).returnFields(
                CommonField.ID,
                HostField.HOST_DISPLAY_NAME,
                HostField.PRODUCT,
                HostField.HOST_OS,
                HostAuditField.READABLE_PARENT_PATH,
                HostAuditField.DELETION_TIME
        ).sortBy(HostAuditField.DELETION_TIME, SortOrder.DESC).limit(rowCount.toLimitValue())
        val searchResults = searchService.search(query, domainId)
        val tableData = searchResults.items.map {
            mapOf(
                    "hostIdentity" to it.getStringValue(CommonField.ID).hostIdentity,
                    "displayName" to it.getStringValue(HostField.HOST_DISPLAY_NAME),
                    "product" to it.getStringValue(HostField.PRODUCT),
                    "operatingSystem" to it.getStringValue(HostField.HOST_OS),
                    "domain" to it.getStringValue(HostAuditField.READABLE_PARENT_PATH),
                    "deletionTime" to it.getDateValue(HostAuditField.DELETION_TIME)
            )
        }
        return ReportTable(
                tableData,
                mapOf("deletionTime" to ReportColumnType.DATE),
                searchResults.numFound
        )
    }

    /**
     * Stage one facets alerts in the time range by infection name, with at most the limited row
     * count of infection buckets. For each infection, its host buckets are counted, and the value
     * from the first host bucket's nested facet becomes the key joined to alert documents in stage
     * two.
     */
    fun getTopInfectionsForWeeklyDigestReport(rowCount: Int, timeRange: TimeRange, domainId: Long): ReportTable {
        val query = filter(CommonField.TYPE to "alert").filterTime(
                AlertField.TIMESTAMP to timeRange
        ).fieldFacet(
                AlertField.INFECTION_NAME,
                rowCount.toLimitValue()
        ) {
            ReportTableServiceGetTopInfectionsForWeeklyDigestReportSearchResultsClosure.invoke()
        }
        val searchResults = searchService.search(query, domainId)
        if (searchResults.facets.isEmpty()) {
            return ReportTable(emptyList(), emptyMap(), 0)
        }
        // associate keeps the last count if two infections give the same key. e.g. an infection
        // with 3 host buckets maps its key to 3.
        val alertDocumentIdsToHostCounts = searchResults.facets.first().buckets.associate { infection ->
            val hosts = infection.facets.first().buckets
            // first and [0] throw when an infection has no host buckets or a host bucket has no
            // nested buckets.
            val firstHostId = hosts.map { host -> host.facets.first().buckets[0].value }.first()
            firstHostId to hosts.size
        }
        // Stage two fetches the keyed alert documents, still limited to the time range, with the
        // limit equal to the number of keys so that every key can come back.
        val query2 = filter(CommonField.ID.valueIn(alertDocumentIdsToHostCounts.keys)).filterTime(
                AlertField.TIMESTAMP to timeRange
        ).returnFields(
                CommonField.ID,
                AlertField.ALERT_SEVERITY,
                AlertField.INFECTION_NAME,
                AlertField.ALERT_SOURCE
        ).limit(alertDocumentIdsToHostCounts.size)
        val alertDocs = searchService.search(query2, domainId)
        // Documents are ordered by a comparator built from the key-to-count map before rows are
        // built.
        val tableData = alertDocs.items
                .sortedWith(ReportTableServiceGetTopInfectionsForWeeklyDigestReportInlinedSortedByClosure(alertDocumentIdsToHostCounts))
                .map { doc -> toInfectionRow(doc, alertDocumentIdsToHostCounts) }
        // The total is the number of distinct infection keys, which can differ from the number of
        // documents returned.
        return ReportTable(
                tableData,
                emptyMap(),
                alertDocumentIdsToHostCounts.size.toLong()
        )
    }

    private fun toInfectionRow(document: SearchDocument, docIdsToHostCounts: Map<String, Int>): Map<String, Any?> {
        // getValue throws NoSuchElementException if a returned document's id is not a key of the
        // map.
        val docId = document.getValue(CommonField.ID).toString()
        return mapOf(
                "severity" to document.getStringValue(AlertField.ALERT_SEVERITY),
                "infectionName" to document.getStringValue(AlertField.INFECTION_NAME),
                "source" to document.getStringValue(AlertField.ALERT_SOURCE),
                "hosts" to docIdsToHostCounts.getValue(docId)
        )
    }

    /**
     * Update info is computed over the fixed three-month window on discovery time; the documents
     * themselves are then fetched with a filter built from the caller's time range.
     */
    fun getDiscoveredSoftwareUpdates(rowCount: Int, timeRange: TimeRange, domainId: Long): ReportTable {
        val infoByDocumentId = getSoftwareUpdatesComputedInfo(domainId, SwupUpdateField.SWUP_HOST_DISCOVERY_TIME)
        // An empty facet result skips the document lookup and returns an empty table with the
        // missing-update column types.
        if (infoByDocumentId.isEmpty()) {
            return getEmptyReportsTable(missingSoftwareUpdateColumnTypes)
        }
        val allReportDocuments = getSoftwareUpdates(
                infoByDocumentId.keys,
                SwupUpdateField.SWUP_HOST_DISCOVERY_TIME,
                timeRange,
                domainId
        )
        // The whole set is sorted before the slice is taken, so the top rowCount documents are
        // shown; the reported total still counts
        // every document in the time range.
        val sortedDocs = allReportDocuments
                .sortedWith(ReportTableServiceGetDiscoveredSoftwareUpdatesInlinedSortedByClosure(infoByDocumentId))
                .take(rowCount.toLimitValue(allReportDocuments.size))
        // Each row starts from the base update values and is completed by a function built from
        // the per-document info.
        val rows = sortedDocs.toRowValues(ReportTableServiceGetDiscoveredSoftwareUpdatesRowsClosure(infoByDocumentId))
        return ReportTable(rows, missingSoftwareUpdateColumnTypes, allReportDocuments.size.toLong())
    }

    /**
     * Passes an extra facet-filter builder into the info query; the info map is ordered by its
     * sorting step.
     */
    fun getInstalledSoftwareUpdates(rowCount: Int, timeRange: TimeRange, domainId: Long): ReportTable {
        val infoByDocumentId = getSoftwareUpdatesComputedInfo(
                domainId,
                SwupUpdateField.SWUP_HOST_INSTALL_TIME,
                ReportTableServiceGetInstalledSoftwareUpdatesInfoByDocumentIdClosure
        )
        if (infoByDocumentId.isEmpty()) {
            return getEmptyReportsTable(installedSoftwareUpdateColumnTypes)
        }
        val allReportDocuments = getSoftwareUpdates(
                infoByDocumentId.keys,
                SwupUpdateField.SWUP_HOST_INSTALL_TIME,
                timeRange,
                domainId
        )
        // Unlike the discovered report, the documents are not re-sorted before slicing. Rows
        // follow the order in which the batched searches return them, and the batches follow the
        // info map's key order. e.g. 30 documents with rowCount 10 give 10 rows and a total of 30.
        val docs = allReportDocuments.subList(0, rowCount.toLimitValue(allReportDocuments.size))
        val rows = docs.toRowValues(ReportTableServiceGetInstalledSoftwareUpdatesRowsClosure(infoByDocumentId))
        return ReportTable(rows, installedSoftwareUpdateColumnTypes, allReportDocuments.size.toLong())
    }

    /**
     * The ids are split into chunks of batchSize, and one search per chunk returns every
     * SwupUpdateField plus the id. e.g. 1201 ids with a batch size of 500 give three searches of
     * 500, 500 and 201 ids. Each chunk's limit equals its size.
     */
    private fun getSoftwareUpdates(
            documentIds: Set<String>,
            domainId: Long,
            addFilters: (Query) -> Query = ReportTableServiceGetSoftwareUpdatesClosure
    ): List<SearchDocument> {
        val results = documentIds.chunked(batchSize).map { idsChunk ->
            val query = filterByType("swup_update").filter(
                    CommonField.ID.valueIn(idsChunk)
            ).returnFields(
                    CommonField.ID,
                    *SwupUpdateField.values()
            ).limit(idsChunk.size).let { addFilters(it) }
            searchService.search(query, domainId)
        }
        // Results are concatenated in chunk order; an empty id set makes no search and returns an
        // empty list.
        return results.flatMap { it.items }
    }

    /**
     * Delegates to the batched lookup with a filter builder made from the timestamp field and time
     * range.
     */
    private fun getSoftwareUpdates(
            documentIds: Set<String>,
            timestampField: SwupUpdateField,
            timeRange: TimeRange,
            domainId: Long
    ): List<SearchDocument> =
            getSoftwareUpdates(documentIds, domainId, ReportTableServiceGetSoftwareUpdatesClosure4(timestampField, timeRange))

    /**
     * The facet search is restricted to the three-month window on the given timestamp field. It
     * walks the same product-to-update-to-id/host/bulletin facet hierarchy as the missing-update
     * report, and additionally reads each update's first timestamp statistic.
     */
    private fun getSoftwareUpdatesComputedInfo(
            domainId: Long,
            timestampField: SwupUpdateField,
            addFacetFilters: (Query) -> Query = ReportTableServiceGetSoftwareUpdatesComputedInfoClosure
    ): LinkedHashMap<String, SoftwareUpdateComputedInfo> {
        val query = filterByType("swup_update").filterTime(
                timestampField to softwareUpdateMaximumRange
        ).fieldFacetNoLimit(SwupUpdateField.SWUP_PRODUCT_NAME) {
            ReportTableServiceGetSoftwareUpdatesComputedInfoFacetQueryClosure(timestampField).invoke()
        }
        // The optional facet filters are applied to the complete query, nested facets included.
        val facetQuery = query.let { addFacetFilters(it) }
        val facetSearchResults = searchService.search(facetQuery, domainId)
        if (facetSearchResults.facets.isEmpty()) {
            return linkedMapOf()
        }
        val rootFacet = facetSearchResults.facets.first()
        val infoByDocumentId = rootFacet.buckets.flatMap { productNameBucket ->
            productNameBucket.facets.first().buckets.map { updateNameBucket ->
                val documentId = updateNameBucket.facets.first { it.field == CommonField.ID }.buckets.first().value
                // getValue throws if the statistic is missing, and the cast fails if it is not a
                // Date.
                val timestamp = updateNameBucket.statistics.getValue("firstTimestamp") as Date
                val hostCount = updateNameBucket.facets.first { it.field == CommonField.HOST_ID }.numberOfBuckets
                val bulletinFacet = updateNameBucket.facets.firstOrNull { it.field == SwupUpdateField.SWUP_BULLETIN_ID }
                val bulletinIds = bulletinFacet?.buckets?.map { it.value } ?: emptyList()
                documentId to SoftwareUpdateComputedInfo(timestamp, hostCount, bulletinIds)
            }
        }
        // Entries are sorted and then collected into a LinkedHashMap, so callers iterating the
        // keys see the sorted order.
        return infoByDocumentId.sortedWith(ReportTableServiceGetSoftwareUpdatesComputedInfoInlinedSortedByDescendingClosure())
                .toMap(linkedMapOf())
    }

    /**
     * Every row is first built from the document's base update values, then passed with its
     * document id to mapRowValues, which can add or change columns.
     */
    private fun List<SearchDocument>.toRowValues(
            mapRowValues: (Map<String, Any>, String) -> Map<String, Any>
    ) = map { document ->
        val rowValues = getBaseSoftwareUpdateRowValues(document)
        val documentId = document.getStringValue(CommonField.ID)
        mapRowValues(rowValues, documentId)
    }

    private fun getBaseSoftwareUpdateRowValues(document: SearchDocument): Map<String, Any> {
        val productName = document.getStringValue(SwupUpdateField.SWUP_PRODUCT_NAME)
        val servicePack = document.getStringValue(SwupUpdateField.SWUP_SERVICE_PACK_NAME)
        // The category is cast directly, so a missing or non-string value throws here.
        val updateCategory = document[SwupUpdateField.SWUP_CATEGORY] as String
        // The service-pack flag is set when the uppercased category starts with the SERVICE_PACK
        // enum name, e.g. "service_pack_2" becomes "SERVICE_PACK_2" and matches.
        val softwareName = SoftwareUpdate.getSoftware(
                productName,
                servicePack,
                updateCategory.uppercase().startsWith(Category.SERVICE_PACK.name)
        )
        val updateName = document.getStringValue(SwupUpdateField.SWUP_UPDATE_NAME)
        val descriptionUrl = document.getStringValue(SwupUpdateField.SWUP_DESCRIPTION_URL)
        val descriptionLink = mapOf(
                "label" to updateName,
                "url" to descriptionUrl
        )
        // CVE ids are space-separated; each becomes a label/url pair, with an empty url for an
        // empty id. An empty field splits to one empty id, so one empty link is still produced.
        val cveIds = document.getStringValue(SwupUpdateField.SWUP_CVE_ID).split(" ")
        val cveIdLinks = cveIds.map { cveId ->
            val cveLink = if (cveId.isNotEmpty()) "http://cve.mitre.org/cgi-bin/cvename.cgi?name=$cveId" else ""
            mapOf("label" to cveId, "url" to cveLink)
        }
        return mapOf(
                "category" to updateCategory,
                "name" to softwareName,
                "description" to descriptionLink,
                "cveIds" to cveIdLinks
        )
    }

    // A row count of -1 falls back to the search service's hard limit.
    private fun Int.toLimitValue(maxValue: Int = searchService.hardLimit): Int {
        // e.g. if the hard limit were 1000, -1 with a cap of 40 gives 40, and 25 with the default
        // cap gives 25.
        val result = if (this == -1) searchService.hardLimit else this
        return min(result, maxValue)
    }

    /**
     * Per-update host count and bulletin ids used by the missing-update report, which has no
     * first-seen time.
     */
    data class SoftwareUpdateShortComputedInfo(
            val hostCount: Long,
            val bulletinIds: List<String>
    )

    /**
     * Per-update values from the facet stage: the first timestamp statistic, the host count and
     * the bulletin ids.
     */
    data class SoftwareUpdateComputedInfo(
            val firstSeen: Date,
            val hostCount: Long,
            val bulletinIds: List<String>
    )

    /**
     * Relative window of the last three months used by every software-update facet query.
     */
    private val softwareUpdateMaximumRange = TimeRange(RelativeBoundary(3, RelativeBoundaryType.MONTHS))

    /**
     * Column types shared by all software-update tables; the maps below extend them per report.
     */
    private val softwareUpdateColumnTypes = mapOf(
            "description" to ReportColumnType.LINK,
            "cveIds" to ReportColumnType.LINKS,
            "category" to ReportColumnType.ENUM
    )

    /**
     * Used by both the missing and discovered update reports, adding a date column and a
     * host-count column.
     */
    private val missingSoftwareUpdateColumnTypes = softwareUpdateColumnTypes
            .plus("discoveryTime" to ReportColumnType.DATE)
            .plus("hosts" to ReportColumnType.NUMBER)

    /**
     * The installed report has no discovery-time column, only the host count.
     */
    private val installedSoftwareUpdateColumnTypes = softwareUpdateColumnTypes.plus("hosts" to ReportColumnType.NUMBER)

    companion object {
        // Default number of document ids looked up per search; the constructor parameter batchSize
        // can replace it.
        const val BATCH_DOCUMENTS_SIZE = 500
    }
}
