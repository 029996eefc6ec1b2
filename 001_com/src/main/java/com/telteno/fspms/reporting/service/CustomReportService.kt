/*
 * Builds report listings and report contents from published saved search queries for one domain.
 * getQueryNameList turns the published queries into report descriptions, and getCustomReport runs
 * one query and converts each search result into a ReportDataSet of localized facets and a table.
 * Table columns are ordered through getPriorityFields, which is keyed by the result's data-set
 * type. The resource locale is set for the length of each result's conversion and put back
 * afterwards.
 */
package com.telteno.fspms.reporting.service

import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.users.Language
import com.telteno.fspms.auth.ReactiveAuthUtils
import com.telteno.fspms.reporting.dto.ReportColumnType
import com.telteno.fspms.reporting.dto.ReportData
import com.telteno.fspms.reporting.dto.ReportDataSet
import com.telteno.fspms.reporting.dto.ReportDescription
import com.telteno.fspms.reporting.dto.ReportTable
import com.telteno.fspms.reporting.dto.createFacetReport
import com.telteno.fspms.service.search.ReactiveSearchQueryService
import com.telteno.fspms.service.search.ReactiveSearchService
import java.util.Date
import java.util.Locale
import reactor.core.publisher.Mono
import org.springframework.stereotype.Component

@Component
class CustomReportService(private val queryService: ReactiveSearchQueryService,
                          private val searchService: ReactiveSearchService) {

    /**
     * Descriptions are sorted by query name, and limit options are offered only when the query's
     * documentsLimit is positive.
     */
    fun getQueryNameList(domainId: Long): Mono<List<ReportDescription>> {
        return Mono.just(domainId)
            .flatMap(queryService::getPublishedQueries)
            .map { it.map { q -> customReportDescription(q.id, q.name, q.documentsLimit > 0) }
                .sortedBy { it.name } }
    }

    /**
     * Each search result emitted for the query becomes one data set, and all of them are collected
     * into a single ReportData.
     */
    fun getCustomReport(reportId: String, domainId: Long, locale: String?): Mono<ReportData> {
        return queryService.getPublishedQuery(reportId, domainId)
            .flatMapMany { query -> searchService.reactiveSearch(query, domainId) }
            .zipWith(ReactiveAuthUtils.getAuthenticatedUser().repeat())
            .map {
                val searchResults = it.t1
                val user = it.t2
                val previousLocale = ResourceUtils.getResourceLocale()
                // An explicit locale code such as "de-DE" is rewritten to "de_DE" before lookup;
                // without it the user's language is used, and then English.
                val selectedLocale = locale?.run { Language.getLanguageByLanguageCode(this.replace('-', '_')).locale }
                    ?: user.language?.locale
                    ?: Locale.ENGLISH
                // Facet labels and column names are localized through the resource locale, so it
                // must be set before they are computed here.
                ResourceUtils.setResourceLocale(selectedLocale)
                val facets = searchResults.facets
                    .map { f -> Pair(f.field, f.buckets.map { mapOf("values" to f.field.getLocalizedValue(it.value), "count" to it.count) }) }
                    .map { (k, v) -> createFacetReport(k.localizedName, v) }
                val dataSetType = searchResults.dataSet
                val priorityFields = getPriorityFields(dataSetType)
                // This comparator only ever sees fields already filtered into priorityFields, so
                // both indexes are non-negative. For a host result, HOST_OS (index 1) sorts before
                // PRODUCT (index 2).
                val priorityFieldsComparator: Comparator<Pair<SearchField, Any?>> = Comparator { p1, p2 ->
                    priorityFields.indexOf(p1.first) - priorityFields.indexOf(p2.first)
                }

                // The set collects the union of fields over all rows, in first-seen order, so a
                // row can lack a column that another row has.
                val columns = mutableSetOf<SearchField>()
                val rows = searchResults.items
                    .map { item ->
                        val row = mutableMapOf<String, Any?>()
                        // Type and id fields are dropped from the rows, although the host display
                        // name cell below still reads the host id from the item.
                        val attributes = item.toList().filter { it.first != CommonField.TYPE && it.first != CommonField.ID && it.first != CommonField.HOST_ID }
                        // Priority fields come first, in their listed order; the remaining fields follow
                        attributes
                            .filter { it.first in priorityFields }
                            .sortedWith(priorityFieldsComparator)
                            .forEach { (f, v) ->
                                val value = if (f.isDateTime) (v as Date).time
                                    else if (f == HostField.HOST_DISPLAY_NAME) mapOf("name" to item.getStringValue(HostField.HOST_DISPLAY_NAME), "id" to item.getHostId())
                                    else item.getStringValue(f)
                                row[f.fieldName] = value
                                columns.add(f)
                            }
                        attributes
                            .filter { it.first !in priorityFields }
                            .forEach { (f, v) ->
                                val value = if (f.isDateTime) (v as Date).time else item.getStringValue(f)
                                row[f.fieldName] = value
                                columns.add(f)
                            }
                        return@map row
                    }

                val columnTypes: MutableList<Pair<String, ReportColumnType>> = mutableListOf()
                columnTypes += columns.filter { it.isDateTime }.map { it.fieldName to ReportColumnType.DATE }
                // The HOST_LINK type depends only on the column being present, not on whether its
                // cells were built as name/id pairs.
                if (columns.contains(HostField.HOST_DISPLAY_NAME)) {
                    columnTypes += HostField.HOST_DISPLAY_NAME.fieldName to ReportColumnType.HOST_LINK
                }
                val columnNames = columns.associate { it.fieldName to it.localizedName }
                val table = ReportTable(rows, columnTypes.toMap(), rows.size.toLong(), "", columnNames)
                // The locale is put back only after the table's column names have been localized.
                ResourceUtils.setResourceLocale(previousLocale)
                return@map ReportDataSet(facets, table, dataSetType, searchResults.numFound)
            }
            .collectList()
            .map { ReportData(reportId, false, it) }
    }

    private fun customReportDescription(id: String, name: String, hasLimitOptions: Boolean): ReportDescription {
        return ReportDescription(id, name, listOf("custom"), false, false, true, hasLimitOptions)
    }

}
