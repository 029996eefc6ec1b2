/*
 * Turns Query objects into Solr JSON request bodies, runs them through SolrServer and maps each
 * response to SearchResults; blocking, reactive and export entry points all go through
 * searchInternal. The request is written with a Jackson generator: query string, paging, return
 * fields, subquery parameters for related documents, one filter that chains scopes through nested
 * join queries, sorting and facets. The response is mapped back into documents with subquery
 * values merged in, nested facets with buckets and statistics, and per-field counts. Exports page
 * through results BATCH_SIZE at a time and hand each page to a Serializer created by the chosen
 * DataExportFormat.
 */
package com.telteno.fspms.service.search

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.field
import com.telteno.common.json.util.write
import com.telteno.common.util.NotFoundException
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.Bucket
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.Facet
import com.telteno.fspms.api.search.FacetConfig
import com.telteno.fspms.api.search.FieldFacetConfig
import com.telteno.fspms.api.search.HostAuditField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.Query
import com.telteno.fspms.api.search.QueryBuilder
import com.telteno.fspms.api.search.ScopeMapping
import com.telteno.fspms.api.search.SearchDocument
import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.search.SearchFieldComparator
import com.telteno.fspms.api.search.SearchResults
import com.telteno.fspms.api.search.SearchService
import com.telteno.fspms.api.search.SortConfig
import com.telteno.fspms.api.search.SortOrder
import com.telteno.fspms.api.search.StatisticsFacetConfig
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.security.UserOwnsDomains
import com.telteno.fspms.service.search.index.SolrIndexService
import com.telteno.fspms.api.search.initSearchDeserialization
import com.telteno.fspms.api.search.toSearchField
import com.telteno.fspms.api.search.findSearchField
import com.telteno.fspms.api.search.fieldFacet
import com.telteno.fspms.api.search.fieldFacetNoLimit
import com.telteno.fspms.api.search.replaceFacets
import com.telteno.fspms.api.search.noFacets
import com.telteno.fspms.api.search.noDocuments
import com.telteno.fspms.api.search.withFieldsFacet
import com.telteno.fspms.api.search.valueIn
import com.telteno.fspms.api.search.offset
import com.telteno.fspms.api.search.limit
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.StringWriter
import java.nio.charset.StandardCharsets
import org.apache.solr.client.solrj.response.json.BucketBasedJsonFacet
import org.apache.solr.client.solrj.response.json.BucketJsonFacet
import org.apache.solr.client.solrj.response.json.NestableJsonFacet
import org.apache.solr.common.SolrDocument
import org.apache.solr.common.SolrDocumentList
import org.apache.solr.common.params.MultiMapSolrParams
import org.apache.solr.util.SolrPluginUtils
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers
import reactor.kotlin.core.publisher.toFlux

private const val SUBQUERY_NAME_PREFIX = "subquery_"

/**
 * Number of rows or facet buckets asked for in each export request; a page shorter than this ends
 * the export loop.
 */
const val BATCH_SIZE = 1000

const val DEFAULT_DELIMITER = ';'

@Service("searchService")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
class SearchServiceImpl(
    private val solrServer: SolrServer,
    private val solrIndexService: SolrIndexService
) : SearchService, ReactiveSearchService {

    /**
     * df sends unqualified keywords to _text_, q.op=AND makes every keyword required, and
     * echoParams=none keeps the parameters out of the response header.
     */
    private val defaultQueryParams = MultiMapSolrParams(
        mapOf(
            "df" to arrayOf("_text_"),
            "q.op" to arrayOf("AND"),
            "echoParams" to arrayOf("none")
        )
    )

    /**
     * Used as the field list whenever a query names no return fields, so only fields whose names
     * match these dynamic suffixes come back.
     */
    private val wildcardFieldSuffixes = listOf("*_b", "*_bs", "*_s", "*_ss", "*_t", "*_ts", "*_ci_t", "*_l", "*_ls", "*_d", "*_ds", "*_dt", "*_dts", "*_id")

    /**
     * Read from the searchHardLimit system property; a missing value or one that is not an integer
     * falls back to 10_000.
     */
    override val hardLimit = System.getProperty("searchHardLimit")?.toIntOrNull() ?: 10_000

    override fun reindex() = solrIndexService.reindex()

    @Transactional(readOnly = true)
    override fun search(query: Query, vararg domainIds: Long): SearchResults =
        searchInternal(query, *domainIds)

    /**
     * fromCallable defers the search until subscription, and it then runs on the elastic scheduler
     * and not on the caller's thread.
     */
    override fun reactiveSearch(query: Query, vararg domainIds: Long): Mono<SearchResults> =
        Mono.fromCallable { searchInternal(query, *domainIds) }
            .subscribeOn(Schedulers.elastic())

    /**
     * Emits one SearchResults for each Query the builder produces, in build order.
     */
    override fun reactiveSearch(queryBuilder: QueryBuilder, vararg domainIds: Long): Flux<SearchResults> =
        queryBuilder.build().toFlux()
            .map { searchInternal(it, *domainIds) }
            .subscribeOn(Schedulers.elastic())

    /**
     * Eager variant: every built query runs on the calling thread before the list is returned.
     */
    fun search(queryBuilder: QueryBuilder, @UserOwnsDomains vararg domainIds: Long): List<SearchResults> =
        queryBuilder.build().map { searchInternal(it, *domainIds) }.toList()

    private fun searchInternal(query: Query, vararg domainIds: Long): SearchResults {
        // Without at least one domain, asValueIn would add no domain restriction and the filter
        // would span all domains.
        require(domainIds.isNotEmpty()) { "domainId must be specified" }

        // When the caller did not ask for a TYPE facet, a two-bucket TYPE facet is added only to
        // infer docType and is removed again from the returned facets. For example, a single
        // "alert" bucket gives docType "alert". Two types give no single bucket, so the TYPE
        // filter of the last scope is used, and "item" is used when there is no such filter.
        val noTypeFacet = query.facets.none { it is FieldFacetConfig && it.field == CommonField.TYPE }
        // The FIELDS facet is unlimited so that every field present is counted. getFacets drops
        // it, and its buckets come back through getFieldCounts instead.
        val query2 = if (query.fieldsFacet) query.fieldFacetNoLimit(CommonField.FIELDS) else query

        val jsonQuery = query2.run { if (noTypeFacet) fieldFacet(CommonField.TYPE, 2) else this }.toJson(domainIds)
        val response = solrServer.query(defaultQueryParams, jsonQuery)
        // Documents and facet limits come from the original query and not query2, so the extra
        // TYPE facet gets no limit entry and reports -1.
        val docs = query.getDocs(response.results)
        val facets = query.getFacetLimits().getFacets(response.jsonFacetingResponse)
        val requestedFacets = if (noTypeFacet) facets.filter { it.field != CommonField.TYPE } else facets
        val fieldCounts = response.jsonFacetingResponse.getFieldCounts()
        val facet = facets.firstOrNull { it.field == CommonField.TYPE }
        val docType = facet?.buckets?.singleOrNull()?.value ?:
                      query.lastScope.filters.firstOrNull { it.first == CommonField.TYPE }?.second ?:
                      "item"

        return SearchResults(response.results.numFound, query.limit, docType, query.id, requestedFacets, docs, fieldCounts)
    }

    /**
     * Sections are written in a fixed order into a single JSON object. The query falls back to
     * "*:*" when there are no scoring keywords, and the domain restriction is attached to the
     * innermost scope by addFilterAndMappingQueries.
     */
    private fun Query.toJson(domainIds: LongArray): String {
        val writer = StringWriter()
        val gen = JsonUtils.jsonFactory().createGenerator(writer)
        gen.writeStartObject()
        if (scoringKeywords.isNotEmpty()) gen.query(scoringKeywords.toQueryString()) else gen.query("*:*")
        gen.offset(offset)
        gen.limit(limit)
        gen.addReturnFields(returnFields)
        gen.addReturnFieldsForRelatedDocs(returnFieldsForRelatedDocs)
        gen.addFilterAndMappingQueries(initialScope, scopeMappings, domainIds)
        gen.addSorting(sorting, getDocumentsType(initialScope, scopeMappings))
        gen.addFacets(facets)
        gen.writeEndObject()
        gen.flush()
        return writer.toString()
    }

    /**
     * Works out which document type the results have, for default sorting. With no mappings it is
     * the initial scope's TYPE filter. A last mapping joining HOST_ID to ID yields hosts, one
     * joining ID to HOST_ID yields that mapping scope's TYPE filter, and any other pair gives
     * null, so no default sort is added.
     */
    private fun getDocumentsType(initialScope: com.telteno.fspms.api.search.Scope, scopeMappings: List<ScopeMapping>): String? {
        if (scopeMappings.isEmpty()) return initialScope.filters.firstOrNull { it.first == CommonField.TYPE }?.second
        return scopeMappings.last().run {
            when {
                fromToFields.first == CommonField.HOST_ID && fromToFields.second == CommonField.ID -> "host"
                fromToFields.first == CommonField.ID && fromToFields.second == CommonField.HOST_ID -> getDocumentsType(scope, emptyList<ScopeMapping>())
                else -> null
            }
        }
    }

    /**
     * The ID field is always listed first so that every document can be identified; it is listed a
     * second time if returnFields also contains it.
     */
    private fun JsonGenerator.addReturnFields(returnFields: List<SearchField>) {
        writeFieldName("fields")
        writeStartArray()
        write(CommonField.ID.fieldName)
        if (returnFields.isNotEmpty()) {
            returnFields.forEach { write(it.fieldName) }
        } else {
            wildcardFieldSuffixes.forEach { write(it) }
        }
        writeEndArray()
    }

    /**
     * Uses Solr's [subquery] transformer. For a reference field r, the row gets a subquery_r field
     * holding one document (rows 1) whose ID matches the row's own value of r through $row.r,
     * limited to the target fields. The params object is written even when the map is empty, and
     * fl is then blank.
     */
    private fun JsonGenerator.addReturnFieldsForRelatedDocs(returnFieldsForRelatedDocs: Map<SearchField, List<SearchField>>) {
        writeFieldName("params")
        writeStartObject()
        field("fl", returnFieldsForRelatedDocs.keys.joinToString { subqueryName(it.fieldName) + ":[subquery]" })
        returnFieldsForRelatedDocs.forEach { (referenceField, targetFields) ->
            val subqueryName = subqueryName(referenceField.fieldName)
            field("$subqueryName.q", "*:*")
            field("$subqueryName.fq", "{!terms f=${CommonField.ID.fieldName} v=\$row.${referenceField.fieldName}}")
            field("$subqueryName.fl", targetFields.joinToString(transform = SearchServiceImplAddReturnFieldsForRelatedDocsClosure1x1x1))
            field("$subqueryName.rows", 1)
        }
        writeEndObject()
    }

    private fun subqueryName(name: String) = "subquery_$name"

    /**
     * getDocs relies on this prefix, shared with subqueryName, to tell subquery results apart from
     * plain fields.
     */
    private fun isSubqueryName(name: String) = name.startsWith("subquery_")

    private fun subqueryFieldName(name: String) = name.substringAfter("subquery_")

    /**
     * Without mappings, the filter is the initial scope plus the domain restriction. With mappings
     * [m1, m2], it becomes m2.scope plus a join whose v is m1.scope plus a join whose v is the
     * initial scope with its keywords and the domain restriction, so the initial scope ends up
     * innermost. Keywords are left out of the outermost level because scoring keywords already go
     * into the query.
     */
    private fun JsonGenerator.addFilterAndMappingQueries(initialScope: com.telteno.fspms.api.search.Scope, scopeMappings: List<ScopeMapping>, domainIds: LongArray) {
        writeFieldName("filter")
        writeStartArray()
        if (scopeMappings.isEmpty()) {
            write(initialScope.toFilterString(false).joinWithSpaceRemovingEmpty(domainIds.asValueIn()))
        } else {
            val iterator = scopeMappings.reversed().iterator()
            val lastFilter = initialScope.toFilterString(true).joinWithSpaceRemovingEmpty(domainIds.asValueIn())
            write(iterator.next().toFilterString(false, iterator, lastFilter))
        }
        writeEndArray()
    }

    /**
     * Explicit sort configs are joined with commas and take precedence. Otherwise the default
     * depends on the document type, and a null or unlisted type adds no sort at all.
     */
    private fun JsonGenerator.addSorting(sorting: List<SortConfig>, type: String?) {
        when {
            sorting.isNotEmpty() -> field("sort", sorting.joinToString(",", transform = SearchServiceImplAddSortingSortParameterClosure))
            type != null -> when (type) {
                "deleted_host" -> sortBy(HostAuditField.DELETION_TIME, SortOrder.DESC)
                "host" -> sortBy(HostField.HOST_DISPLAY_NAME, SortOrder.ASC)
                "alert" -> sortBy(AlertField.TIMESTAMP, SortOrder.DESC)
                "swup_update" -> sortBy(SwupUpdateField.SWUP_CATEGORY, SortOrder.ASC)
            }
        }
    }

    /**
     * The facet object is left out entirely when there are no facets; nested facets come back here
     * through addFacet.
     */
    private fun JsonGenerator.addFacets(facets: List<FacetConfig>) {
        if (facets.isNotEmpty()) {
            writeFieldName("facet")
            writeStartObject()
            facets.forEach { addFacet(it) }
            writeEndObject()
        }
    }

    /**
     * A field facet becomes a terms facet named after its field, with optional numBuckets and
     * allBuckets, paging and nested facets inside it. A statistics facet becomes a single entry,
     * for example a function named SUM on field x gives name: "sum(x)".
     */
    private fun JsonGenerator.addFacet(facetConfig: FacetConfig) {
        when (facetConfig) {
            is FieldFacetConfig -> {
                facetConfig.field.also { facetField ->
                    writeFieldName(facetField.fieldName)
                    writeStartObject()
                    field("type", "terms")
                    field("field", facetField.fieldName)
                    if (facetConfig.numberOfBuckets) numBuckets()
                    if (facetConfig.allBucketsCount) allBuckets()
                    offset(facetConfig.offset)
                    limit(facetConfig.limit)
                    addFacets(facetConfig.nestedFacets)
                    writeEndObject()
                }
            }
            is StatisticsFacetConfig -> {
                val func = facetConfig.statisticsFunction.name.lowercase()
                val fieldName = facetConfig.field.fieldName
                field(facetConfig.name, "$func($fieldName)")
            }
        }
    }

    /**
     * Plain fields go in first, then each subquery's first document adds its target fields,
     * replacing any plain field with the same key. getValue throws if a subquery comes back for a
     * reference field the query did not request, and a null document list gives an empty list.
     */
    private fun Query.getDocs(documentList: SolrDocumentList?): List<SearchDocument> = documentList?.map { solrDocument ->
        val values = LinkedHashMap<SearchField, Any>()
        solrDocument.fieldNames.
            filterNot { isSubqueryName(it) }.
            filter { !(!returnFields.contains(CommonField.FIELDS) && it == CommonField.FIELDS.fieldName) }.
            forEach { values[it.toSearchField()] = solrDocument.getValue(it) }
        solrDocument.fieldNames.filter { isSubqueryName(it) }.forEach { subquery ->
            (solrDocument.getFirstValue(subquery) as SolrDocument?)?.also { subqueryDocument ->
                val referenceField = subqueryFieldName(subquery).toSearchField()
                returnFieldsForRelatedDocs.getValue(referenceField).forEach { targetField ->
                    subqueryDocument[targetField.fieldName]?.let { values[targetField] = it }
                }
            }
        }
        SearchDocument(values)
    } ?: emptyList()

    private fun Query.getFacetLimits(): Map<SearchField, Int> = LinkedHashMap<SearchField, Int>().apply {
        getFacetLimits(facets, this)
    }

    /**
     * Goes depth first and writes nested limits before the parent's own. When a field is faceted
     * at several levels, the outer limit wins; for example, outer A with limit 10 and nested A
     * with limit 5 leaves A=10.
     */
    private fun getFacetLimits(facetConfigs: List<FacetConfig>, facetLimits: MutableMap<SearchField, Int>) {
        val fieldFacets = facetConfigs.filterIsInstance(FieldFacetConfig::class.java)
        fieldFacets.forEach { getFacetLimits(it.nestedFacets, facetLimits) }
        fieldFacets.forEach { facetLimits[it.field] = it.limit }
    }

    /**
     * Each bucket-based facet becomes a Facet with bucket count, allBuckets count, its limit or
     * -1, and buckets that recurse with their own statistics. Facets with no buckets and the
     * FIELDS facet are skipped, and statistics at this level are added as one extra pseudo-facet.
     */
    private fun Map<SearchField, Int>.getFacets(facet: NestableJsonFacet?): List<Facet> {
        if (facet == null) {
            return emptyList()
        }
        return mutableListOf<Facet>().apply {
            facet.bucketBasedFacetNames.mapNotNull { facetName ->
                val field = facetName.toSearchField()
                val bucketBasedFacet: BucketBasedJsonFacet = facet.getBucketBasedFacets(facetName)
                val buckets: MutableList<BucketJsonFacet> = bucketBasedFacet.buckets
                if (buckets.isEmpty() || field == CommonField.FIELDS) {
                    return@mapNotNull null
                }
                Facet(field, bucketBasedFacet.numBucketsCount, bucketBasedFacet.allBuckets, this@getFacets[field] ?: -1,
                    buckets.map { bucket -> Bucket(bucket.`val`.toString(), bucket.count.toLong(), getFacets(bucket), bucket.getStatsMap()) })
            }.also(::addAll)
            if (facet.statNames.isNotEmpty()) {
                getStatisticsOnlyFacet(facet).also(::add)
            }
        }
    }

    // facet with a fake bucket to hold statistics metrics
    private fun getStatisticsOnlyFacet(facet: NestableJsonFacet) =
        Facet(CommonField.ID, 0, 0, 1, listOf(Bucket("statistics", 0, emptyList(), facet.getStatsMap())))

    private fun NestableJsonFacet.getStatsMap(): Map<String, Any> = statNames.associate { it to getStatValue(it) }

    /**
     * Each FIELDS bucket value is a field name, paired with its count. The list is empty when
     * there is no faceting response or no FIELDS facet.
     */
    private fun NestableJsonFacet?.getFieldCounts(): List<Pair<SearchField, Long>> =
        this?.getBucketBasedFacets(CommonField.FIELDS.fieldName)?.buckets?.map { it.`val`.toString().toSearchField() to it.count.toLong() } ?: emptyList()

    /**
     * The recursion reads from the shared iterator, so each level takes the next earlier mapping.
     * Each inner query is escaped so it can sit inside v="...", and it is escaped again at every
     * enclosing level.
     */
    private fun ScopeMapping.toFilterString(includeKeywords: Boolean, mappingIterator: Iterator<ScopeMapping>, lastFilter: String): String {
        val nextScopeMapping = if (mappingIterator.hasNext()) mappingIterator.next() else null
        val subQuery = if (nextScopeMapping == null) lastFilter else nextScopeMapping.toFilterString(true, mappingIterator, lastFilter)
        return scope.toFilterString(includeKeywords) +
                "{!join from=${fromToFields.first} to=${fromToFields.second} v=\"" + subQuery.escape() + "\"}"
    }

    private fun com.telteno.fspms.api.search.Scope.toFilterString(includeKeywords: Boolean): String {
        return if (includeKeywords) {
            // Keywords are added only for inner scopes, which become join subqueries.
            filters.toFilterString().joinWithSpaceRemovingEmpty(negativeFilters.toNegativeFilterString(), keywords.toQueryString())
        } else {
            filters.toFilterString().joinWithSpaceRemovingEmpty(negativeFilters.toNegativeFilterString())
        }
    }

    private fun List<Pair<SearchField, String>>.toFilterString(): String = joinWithSpace {
        (field, value) -> "$field:${value.quoteFilteringQuery()}"
    }

    /**
     * The "*:*" gives the purely negative clause a set to subtract from; a lone negative clause
     * inside the group would match nothing.
     */
    private fun List<Pair<SearchField, String>>.toNegativeFilterString(): String = joinWithSpace {
        (field, value) -> "(*:* -$field:${value.quoteFilteringQuery()})"
    }

    private fun List<String>.toQueryString(): String = joinWithSpace { it.quoteKeyword() }

    /**
     * Whitespace or a colon turns the keyword into a quoted phrase, so foo bar becomes "foo bar"
     * and is not read as two terms or as field:value.
     */
    private fun String.quoteKeyword(): String {
        val needsQuotes = "\\s|:".toRegex().containsMatchIn(this)
        return if (needsQuotes) "\"${escape()}\"" else escape()
    }

    /**
     * (a b) keeps the group and escapes each part. A value in square brackets, such as [NOW-7DAY
     * TO *], passes through unchanged as a range. A value with no colon and no space is escaped
     * and left bare, and anything else is escaped and quoted.
     */
    private fun String.quoteFilteringQuery(): String =
        if (startsWith('(') && endsWith(')')) {
            substring(1, lastIndex).split("\\s+".toRegex()).
                joinToString(separator = " ", prefix = "(", postfix = ")") { it.escapeFilteringQueryPart() }
        } else if (startsWith('[') && endsWith(']')) {
            this
        } else if (!contains(':') && !contains(' ')) {
            escapeFilteringQueryPart()
        } else {
            "\"" + escapeFilteringQueryPart() + "\""
        }

    /**
     * Used for keywords and for nested join values, where unescaped quotes would end the v="..."
     * string early.
     */
    private fun String.escape() = SolrPluginUtils.partialEscape(this)
        .toString()
        .replace("\"", "\\\"")
        .replace("-", "\\-")    // "-" at term's beginning is a negative operator in the filter query parser
        .replace("+", "\\+")    // "+" at term's beginning is a positive operator in the filter query parser

    /**
     * Backslashes are doubled first, so the backslashes added for quotes and colons afterwards are
     * not doubled again.
     */
    private fun String.escapeFilteringQueryPart(): String = this
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace(":", "\\:")        // "foo:bar" is transformed to a "field:query"

    private fun <T> Iterable<T>.joinWithSpace(transform: ((T) -> CharSequence)? = null): String =
        joinToString(separator = " ", transform = transform)

    /**
     * Blank parts are dropped, so an empty scope filter plus a domain clause yields just the
     * domain clause, with no stray spaces.
     */
    private fun String.joinWithSpaceRemovingEmpty(vararg strings: String) = (listOf(this) + strings).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * Returns an empty string for no domains; searchInternal's require keeps that from happening
     * on search paths.
     */
    private fun LongArray.asValueIn(): String = if (isEmpty()) "" else "${CommonField.DOMAIN_ID}:${valueIn(this)}"

    /**
     * Pages through the buckets of one field facet. For example, offset 0 and limit 2500 give an
     * end of 2500, request offsets 0, 1000 and 2000 with limits 1000, 1000 and 500, and stop at
     * maxOffset 2000. The loop also stops early when no facet comes back or a page has fewer than
     * BATCH_SIZE buckets. A null or -1 limit means Int.MAX_VALUE, and Math.addExact throws
     * ArithmeticException if offset plus limit overflows.
     */
    override fun exportFacetValues(queryBuilder: QueryBuilder, dataSetId: String, fieldName: String, domainIds: LongArray, out: OutputStream,
                          formatId: String?, delimiter: String?, offset: Int?, limit: Int?) {
        val format = getFormat(formatId ?: DataExportFormat.CSV.id)
        val dataSetQuery = queryBuilder.getDataSetQuery(dataSetId)
        val facetConfig = dataSetQuery.getFacet(fieldName)
        val query = dataSetQuery.noDocuments()
        val writer = BufferedWriter(OutputStreamWriter(out, StandardCharsets.UTF_8))
        val serializer = format.createSerializer(writer, mapOf("delimiter" to (delimiter ?: ";")))
        serializer.startFacet()
        if (facetConfig is FieldFacetConfig) {
            val effectiveFacet = facetConfig.copy(numberOfBuckets = false, allBucketsCount = false)
            val effectiveOffset = offset ?: 0
            val effectiveLimit = if (limit != null && limit != -1) Math.addExact(effectiveOffset, limit) else Int.MAX_VALUE
            if (effectiveOffset <= effectiveLimit) {
                // The last offset the stepped range reaches; the loop stops there even when that
                // page is full.
                val maxOffset = (effectiveOffset..effectiveLimit step BATCH_SIZE).last
                for (offset in effectiveOffset..effectiveLimit step BATCH_SIZE) {
                    val currentFacet = effectiveFacet.copy(limit = minOf(BATCH_SIZE, effectiveLimit - offset), offset = offset)
                    val currentQuery = query.replaceFacets(currentFacet)
                    val searchResults = search(currentQuery, *domainIds)
                    if (searchResults.facets.isEmpty()) {
                        break
                    }
                    val facetingResult = searchResults.facets.first()
                    serializer.write(facetingResult)
                    if (facetingResult.buckets.size < BATCH_SIZE || offset == maxOffset) {
                        break
                    }
                }
            }
        } else {
            val currentQuery = query.replaceFacets(facetConfig)
            val searchResults = search(currentQuery, *domainIds)
            val facetingResult = searchResults.facets.first()
            serializer.write(facetingResult)
        }
        writer.flush()
    }

    /**
     * When the query names no return fields, a facet-only search on FIELDS finds the non-system
     * fields that are present. The target fields of any related-document references among them are
     * added, and the list is sorted with SearchFieldComparator. Documents are then paged exactly
     * as in exportFacetValues, and each item is written against that same field list.
     */
    override fun exportDataSetItems(queryBuilder: QueryBuilder, dataSetId: String, domainIds: LongArray, out: OutputStream,
                           formatId: String?, delimiter: String?, offset: Int?, limit: Int?) {
        val format = getFormat(formatId ?: DataExportFormat.CSV.id)
        val dataSetQuery = queryBuilder.getDataSetQuery(dataSetId)
        val query = dataSetQuery.noFacets()
        val writer = BufferedWriter(OutputStreamWriter(out, StandardCharsets.UTF_8))
        val serializer = format.createSerializer(writer, mapOf("delimiter" to (delimiter ?: ";")))
        val fields = if (query.returnFields.isEmpty()) {
            val mutableFields = search(query.noDocuments().withFieldsFacet(), *domainIds).fields.mapNotNull { (field, _) ->
                if (field.isSystem) null else field
            }.toMutableList()
            mutableFields.addAll(mutableFields.mapNotNull { query.returnFieldsForRelatedDocs[it] }.flatten())
            mutableFields.sortedWith(SearchFieldComparator)
        } else {
            query.returnFields
        }
        serializer.startDocuments(fields)
        val effectiveOffset = offset ?: 0
        val effectiveLimit = if (limit != null && limit != -1) Math.addExact(effectiveOffset, limit) else Int.MAX_VALUE
        if (effectiveOffset <= effectiveLimit) {
            val maxOffset = (effectiveOffset..effectiveLimit step BATCH_SIZE).last
            for (offset in effectiveOffset..effectiveLimit step BATCH_SIZE) {
                val currentQuery = query.offset(offset).limit(minOf(BATCH_SIZE, effectiveLimit - offset))
                val searchResults = search(currentQuery, *domainIds)
                searchResults.items.forEach { serializer.write(fields, it) }
                if (searchResults.items.size < BATCH_SIZE || offset == maxOffset) {
                    break
                }
            }
        }
        writer.flush()
    }

    /**
     * The default is CSV; an unknown id throws IllegalArgumentException before anything is
     * written.
     */
    private fun getFormat(formatId: String) = DataExportFormat.values().firstOrNull { it.id == formatId } ?:
        throw IllegalArgumentException("Unknown format=\"$formatId\"")

    /**
     * Builds all queries and matches dataSetId against their ids; no match throws
     * NotFoundException.
     */
    private fun QueryBuilder.getDataSetQuery(dataSetId: String) =
        build().firstOrNull { it.id == dataSetId } ?:
        throw NotFoundException("Data set with dataSetId=\"$dataSetId\" not found")

    /**
     * The field name must resolve to a known field and also have a field facet in the query, or
     * NotFoundException is thrown.
     */
    private fun Query.getFacet(fieldName: String): FacetConfig {
        val field = fieldName.findSearchField() ?: throw NotFoundException("Field with fieldName=\"$fieldName\" not found")
        val facetConfig = facets.firstOrNull { it is FieldFacetConfig && it.field == field }
        return facetConfig ?: throw NotFoundException("Facet with fieldName=\"$fieldName\" not found")
    }

    init {
        initSearchDeserialization()
    }
}
