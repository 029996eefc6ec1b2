package com.telteno.fspms.api.search

import com.telteno.fspms.api.security.UserOwnsDomains
import org.springframework.security.access.annotation.Secured

const val SAVED_QUERIES = "saved"
const val PREDEFINED_QUERIES = "predefined"

/**
 * Predefined queries are stored under this fixed domain id.
 */
const val PREDEFINED_QUERY_DOMAIN_ID = 1L

interface SearchQueryService {

    @Secured("ROLE_ADMIN")
    fun save(catalog: String, query: QueryBuilder)

    @Secured("ROLE_ADMIN")
    fun save(@UserOwnsDomains domainId: Long, catalog: String, query: QueryBuilder)

    @Secured("ROLE_ADMIN")
    fun delete(@UserOwnsDomains domainId: Long, catalog: String, queryId: String)

    /**
     * Publishing takes no domain id, so no domain-ownership check applies.
     */
    @Secured("ROLE_ADMIN")
    fun publish(catalog: String, queryId: String)

    /**
     * Returns the query state if exists.
     */
    fun getQuery(@UserOwnsDomains domainId: Long, catalog: String, queryId: String): QueryState?

    /**
     * Returns the query state if exists, read as the system user, so no domain-ownership check
     * applies.
     */
    fun getPublishedQuery(domainId: Long, catalog: String, queryId: String): QueryState?

    /**
     * Returns the queries for the domain.
     */
    fun getQueries(@UserOwnsDomains domainId: Long): Map<String, List<QueryState>>
}
