/*
 * Stores, publishes, deletes and loads saved search queries. Each query is kept as JSON in column
 * 0 of a policy table row for its domain and catalog, and two fixed queries are built in memory
 * and served under the catalog "predefined". Writes go through SearchQueryRepository: save stores
 * the row and redistributes it only when it already existed and was published, delete resets then
 * distributes, and publish only distributes. Reads fetch the domain's policy rows, parse each JSON
 * value into a QueryBuilder and wrap it in a QueryState with its published flag, definition scope
 * and owning domain. Every write rejects "predefined" with require, and reads of that catalog come
 * from the in-memory map.
 */
package com.telteno.fspms.service.search

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.toJson
import com.telteno.fspms.api.policy.DefinitionScope
import com.telteno.fspms.api.policy.DomainPolicies
import com.telteno.fspms.api.policy.PolicyTableRow
import com.telteno.fspms.api.policy.getDefinitionScopeByRowId
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.QueryBuilder
import com.telteno.fspms.api.search.QueryBuilderLink
import com.telteno.fspms.api.search.QueryState
import com.telteno.fspms.api.search.SearchQueryService
import com.telteno.fspms.api.search.SoftwareUpdateStatus
import com.telteno.fspms.api.search.SortOrder
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.facetWithAllStats
import com.telteno.fspms.api.search.securityUpdateCategoriesWildcard
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.auth.getAsSystemUser

import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
class SearchQueryServiceImpl(
        private val repository: SearchQueryRepository,
        private val jdbcOperations: JdbcOperations
) : SearchQueryService {

    /**
     * Built once in init and never changed afterwards; keyed by each builder's id, and every entry
     * is marked published with scope PREDEFINED.
     */
    private val predefinedQueries: Map<String, QueryState>

    init {
        // Selects connected hosts, facets on product and OS, and returns the first 10 by display
        // name; the child query is linked from the host ID to the alert HOST_ID and returns that
        // host's alerts from the last seven days, newest first.
        val hostQuery = QueryBuilder("summary").apply {
            filters.add(CommonField.TYPE to "host")
            filters.add(HostField.CONNECTION_STATUS to "connected")
            facetWithAllStats(HostField.PRODUCT)
            facetWithAllStats(HostField.HOST_OS)
            documentsEnabled = true
            documentsLimit = 10
            returnAllFields()
            sortBy(HostField.HOST_DISPLAY_NAME, SortOrder.ASC)
            children.add(QueryBuilderLink(CommonField.ID to CommonField.HOST_ID, QueryBuilder("alerts").apply {
                filters.add(CommonField.TYPE to "alert")
                filters.add(AlertField.TIMESTAMP to "[NOW-7DAY TO *]")
                facetWithAllStats(AlertField.ALERT_SOURCE)
                facetWithAllStats(AlertField.INFECTION_NAME)
                documentsEnabled = true
                documentsLimit = 10
                returnAllFields()
                sortBy(AlertField.TIMESTAMP, SortOrder.DESC)
            }))
        }

        // Selects missing software updates whose category matches the security wildcard and facets
        // on update name and vendor; no sort is set, so Solr decides the order of the 10
        // documents.
        val softwareUpdateQuery = QueryBuilder("top-missing-security-updates").apply {
            filters.add(CommonField.TYPE to "swup_update")
            filters.add(SwupUpdateField.SWUP_STATUS to SoftwareUpdateStatus.MISSING.key)
            filters.add(SwupUpdateField.SWUP_CATEGORY to securityUpdateCategoriesWildcard)
            facetWithAllStats(SwupUpdateField.SWUP_UPDATE_NAME)
            facetWithAllStats(SwupUpdateField.SWUP_VENDOR)
            documentsEnabled = true
            documentsLimit = 10
            returnAllFields()
        }

        // associate keeps the last entry for a duplicate id; the two ids here differ.
        predefinedQueries = listOf(hostQuery, softwareUpdateQuery).associate {
            it.id to QueryState(it, true, DefinitionScope.PREDEFINED)
        }
    }

    /**
     * Takes the domain from the authenticated user, looked up through jdbcOperations, and then
     * uses the domain-explicit overload.
     */
    override fun save(catalog: String, query: QueryBuilder) {
        val domainId = AuthUtils.getAuthenticatedUserDomainId(jdbcOperations)
        save(domainId, catalog, query)
    }

    override fun save(domainId: Long, catalog: String, query: QueryBuilder) {
        // require throws IllegalArgumentException, so a caller gets no partial write.
        require(catalog != "predefined") {
            "Predefined queries cannot be changed"
        }

        // The row id comes only from the query id, so saving a query with the same id again
        // overwrites the same row.
        val rowId = PolicyTableRow.getPolicyRowId(query.id);
        val policyTableRow = PolicyTableRow.Builder.policyTableRow()
                .id(rowId)
                .values(query.toJson())
                .build()

        // The published state has to be read before updateTableRows, because the update itself
        // marks the row as changed and would make isPublished return false. A row that does not
        // exist yet is never distributed here, so a new query stays unpublished until publish is
        // called.
        val domainPolicies = repository.getTableRows(domainId)
        val published = isPresent(domainPolicies, catalog, rowId) && isPublished(domainPolicies, catalog, rowId)
        repository.updateTableRows(domainId, catalog, listOf(rowId), policyTableRow)
        if (published) {
            repository.distribute(catalog, rowId)
        }
    }

    /**
     * The row is distributed right after the reset, so the deletion spreads whether or not the
     * query had been published.
     */
    override fun delete(domainId: Long, catalog: String, queryId: String) {
        require(catalog != "predefined") {
            "Predefined queries cannot be deleted"
        }

        val rowId = PolicyTableRow.getPolicyRowId(queryId)
        repository.resetTableRows(domainId, catalog, rowId)
        repository.distribute(catalog, rowId)
    }

    /**
     * Needs no domain and does not check that the query exists; it only distributes whatever row
     * the query id maps to in this catalog.
     */
    override fun publish(catalog: String, queryId: String) {
        require(catalog != "predefined") {
            "Predefined queries cannot be published"
        }

        val policyRowId = PolicyTableRow.getPolicyRowId(queryId)
        repository.distribute(catalog, policyRowId)
    }

    @Transactional(readOnly = true)
    override fun getQuery(domainId: Long, catalog: String, queryId: String): QueryState? {
        // The domainId is ignored for predefined queries, and an unknown id returns null.
        if (catalog == "predefined") {
            return predefinedQueries[queryId]
        }

        val domainPolicies = repository.getTableRows(domainId)
        val rowId = PolicyTableRow.getPolicyRowId(queryId)
        // Returns null when the catalog has no rows, the row is missing or column 0 is null. A
        // non-null value that is not a String makes the cast throw ClassCastException.
        val jsonQuery = domainPolicies
                .getTableRows(catalog)
                ?.get(rowId)
                ?.get(0) as String?
                ?: return null
        // Invalid JSON that fromJson turns into null also yields null, not an exception.
        val query = JsonUtils.fromJson(jsonQuery, QueryBuilder::class.java) ?: return null
        return QueryState(query, isPublished(domainPolicies, catalog, rowId),
                definitionScope(domainPolicies, catalog, rowId),
                domainPolicies.getDomainIdFor(catalog, rowId))
    }

    /**
     * Runs the same lookup as getQuery, including the predefined shortcut, only inside
     * getAsSystemUser.
     */
    @Transactional(readOnly = true)
    override fun getPublishedQuery(domainId: Long, catalog: String, queryId: String): QueryState? {
        return getAsSystemUser<QueryState?> {
            getQuery(domainId, catalog, queryId)
        }
    }

    @Transactional(readOnly = true)
    override fun getQueries(domainId: Long): Map<String, List<QueryState>> {
        val domainPolicies = repository.getTableRows(domainId)
        val queries: MutableMap<String, List<QueryState>> = linkedMapOf()

        for (catalog in domainPolicies.tableOids) {
            queries[catalog] =
                    domainPolicies
                            .getTableRows(catalog)
                            .mapNotNull { (rowId, row) ->
                                val jsonQuery = row[0] as String? ?: return@mapNotNull null
                                val query = JsonUtils.fromJson(jsonQuery, QueryBuilder::class.java)
                                query?.run {
                                    QueryState(
                                            this, isPublished(domainPolicies, catalog, rowId),
                                            definitionScope(domainPolicies, catalog, rowId),
                                            domainPolicies.getDomainIdFor(catalog, rowId)
                                    )
                                }
                            }
        }
        // Written after the loop, so a stored catalog that happened to be named "predefined" would
        // be replaced by the built-in queries.
        queries["predefined"] = predefinedQueries.values.toList()
        return queries
    }

    /**
     * Published here means the row has no pending change anywhere.
     */
    private fun isPublished(domainPolicies: DomainPolicies, catalog: String, rowId: String) =
            !domainPolicies.isTableRowChangedAnywhere(catalog, rowId)

    /**
     * Returns false when the catalog has no rows at all.
     */
    private fun isPresent(domainPolicies: DomainPolicies, catalog: String, rowId: String) =
            domainPolicies.getTableRows(catalog)?.containsKey(rowId) ?: false

    private fun definitionScope(
            domainPolicies: DomainPolicies,
            catalog: String,
            rowId: String
    ): DefinitionScope {
        // The scope is computed against the authenticated user's domain and not against the
        // domainId being read, and this lookup runs once per row.
        val authDomainId = AuthUtils.getAuthenticatedUserDomainId(jdbcOperations)
        return domainPolicies.getDefinitionScopeByRowId(catalog, rowId, authDomainId)
    }
}
