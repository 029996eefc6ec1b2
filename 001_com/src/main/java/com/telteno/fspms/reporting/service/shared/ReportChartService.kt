/*
 * Builds report chart data by turning search facet results into pie chart maps and tree map items.
 * Each method composes a filter query with the search DSL, runs it through the injected
 * SearchService scoped to one or more domain IDs, and reads the first facet of the response.
 * Facets are nested where a chart needs grouping: alert source by event, or update name by product
 * by host. The top-infected-hosts chart needs two searches in order: the first yields host IDs
 * with alert counts, and the second resolves those IDs to display names.
 */
package com.telteno.fspms.reporting.service.shared

import com.telteno.common.json.util.toJson
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.SearchService
import com.telteno.fspms.api.search.SoftwareUpdateStatus
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.TimeRange
import com.telteno.fspms.api.search.fieldExists
import com.telteno.fspms.api.search.fieldFacet
import com.telteno.fspms.api.search.fieldFacetNoLimit
import com.telteno.fspms.api.search.fieldFacetSingleValue
import com.telteno.fspms.api.search.filter
import com.telteno.fspms.api.search.filterByType
import com.telteno.fspms.api.search.hostIdLong
import com.telteno.fspms.api.search.limit
import com.telteno.fspms.api.search.returnFields
import com.telteno.fspms.api.search.securityUpdateCategoriesWildcard
import com.telteno.fspms.api.search.toMap
import com.telteno.fspms.api.search.valueIn
import com.telteno.fspms.reporting.dto.PieChartData
import com.telteno.fspms.reporting.dto.TreeMapChartData
import com.telteno.fspms.reporting.dto.TreeMapChartItem
import org.springframework.stereotype.Service

@Service
class ReportChartService(
    private val searchService: SearchService
) {

    /**
     * Counts the alerts in the time range per infection name and keeps the ten largest buckets of
     * the first facet.
     */
    fun getTopInfections(timeRange: TimeRange, domainId: Long): PieChartData {
        val query = filter(CommonField.TYPE to "alert")
            .filter(AlertField.TIMESTAMP to timeRange.solrQuery)
            .fieldFacet(AlertField.INFECTION_NAME, 10)

        val searchResults = searchService.search(query, domainId)

        return PieChartData(
            searchResults.facets.firstOrNull().toMap()
        )
    }

    fun getTopInfectedHosts(timeRange: TimeRange, domainId: Long): PieChartData {
        val query = filter(CommonField.TYPE to "alert")
            .filter(AlertField.TIMESTAMP to timeRange.solrQuery)
            .fieldExists(AlertField.INFECTION_NAME)
            .fieldFacet(CommonField.HOST_ID, 10)

        // Host IDs are the facet values here, so they become the keys of the counts map that the
        // second search is joined against.
        val hostCounters = searchService.search(query, domainId)
            .facets.firstOrNull().toMap()

        // With no infected hosts, the lookup by ID is skipped and the chart is empty.
        if (hostCounters.isEmpty())
            return PieChartData(emptyMap())

        val hostIds = hostCounters.keys
        val querWithIds = filter(
            CommonField.ID.valueIn(hostIds)
        )

        val resultItems = searchService.search(
            querWithIds.returnFields(CommonField.ID, HostField.HOST_DISPLAY_NAME) limit 10,
            domainId
        )
        // Each key is a JSON object holding the host name and the numeric host id, so two hosts
        // with the same display name stay separate. Every returned item's id must be a key of
        // hostCounters, because getValue requires it.
        val hostNameToCount = resultItems.items
            .associate {
                mapOf(
                    "name" to it.hostName,
                    "id" to it.id.hostIdLong
                ).toJson() to
                    hostCounters.getValue(it.id)
            }

        return PieChartData(hostNameToCount)
    }

    /**
     * Unlike the other charts, this one accepts several domain IDs and passes all of them to a
     * single search.
     */
    fun getAlertsSummary(timeRange: TimeRange, vararg domainIds: Long): TreeMapChartData {
        val results = searchService.search(
            filter(CommonField.TYPE to "alert")
                .filter(AlertField.TIMESTAMP to timeRange.solrQuery)
                .fieldFacetNoLimit(AlertField.ALERT_SOURCE) {
                    fieldFacetNoLimit(AlertField.ALERT_EVENT)
                },
            *domainIds
        )

        if (results.facets.isEmpty())
            return TreeMapChartData(emptyList())

        val facet = results.facets.first()
        // Each alert-source bucket must carry its nested event facet, because first() is called on
        // it. For example, a source with 5 alerts split 3 and 2 across two events becomes a node
        // with count 5 and two children with counts 3 and 2.
        val chartData = facet.buckets.map {
            val alertSource = it.value
            val totalCount = it.count
            val counters = it.facets.first()

            TreeMapChartItem(
                key = alertSource,
                count = totalCount,
                children = counters.buckets.map { counter ->
                    TreeMapChartItem(
                        key = counter.value,
                        count = counter.count
                    )
                }
            )
        }
        return TreeMapChartData(
            chartData
        )
    }

    fun getTopMissingSecurityUpdates(domainId: Long): PieChartData {
        val topUpdates = searchService.search(
            filter(CommonField.TYPE to "swup_update")
                .filter(SwupUpdateField.SWUP_STATUS to SoftwareUpdateStatus.MISSING.key)
                .filter(SwupUpdateField.SWUP_CATEGORY to securityUpdateCategoriesWildcard)
                .fieldFacetNoLimit(
                    field = SwupUpdateField.SWUP_UPDATE_NAME,
                ) {
                    fieldFacetNoLimit(SwupUpdateField.SWUP_PRODUCT_NAME) {
                        // numberOfBuckets on the host-id facet counts the distinct hosts that are
                        // missing the update for that product, not the number of update documents.
                        fieldFacetSingleValue(CommonField.HOST_ID, numberOfBuckets = true)
                    }
                },
            domainId
        )

        // show chart only in case if data available
        if (topUpdates.facets.isEmpty())
            return PieChartData(emptyMap())

        // Flattens the two levels into labels of the form "product: update". For update U on
        // product P that is missing on 4 hosts, the entry is "P: U" to 4.
        val flatUpdateNames = topUpdates.facets.first().buckets.flatMap { updateGroup ->
            updateGroup.facets.first().buckets.map { productGroup ->
                "${productGroup.value}: ${updateGroup.value}" to
                    productGroup.facets.first().numberOfBuckets
            }
        }
        // Sorting happens after flattening, so the ten entries kept are the largest product-update
        // pairs across all updates. toMap keeps this descending order.
        val top10 = flatUpdateNames.sortedByDescending { it.second }
            .take(10)
            .toMap()

        return PieChartData(top10)
    }

    fun getInstalledProducts(domainId: Long): PieChartData {
        val facet = searchService.search(
            filterByType("host")
                .fieldFacetNoLimit(HostField.PRODUCT),
            domainId
        ).facets.firstOrNull()
        val data = mutableMapOf<String, Long>()
        if (facet != null) {
            // Buckets are added in alphabetical order of product name, and each product is mapped
            // to its bucket count of host documents.
            facet.buckets?.sortedBy { it.value }.orEmpty().forEach {
                data[it.value] = it.count
            }
        }
        // sortByCount is false for this chart, unlike the others, which use the default.
        return PieChartData(data, sortByCount = false)
    }
}
