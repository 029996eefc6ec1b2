package com.telteno.fspms.service.search

import com.telteno.fspms.api.search.QueryBuilder
import com.telteno.fspms.api.security.UserOwnsDomains
import reactor.core.publisher.Mono

/**
 * Service used for retrieving all search queries for domain
 */
interface ReactiveSearchQueryService {

    /**
     * Returns every published query stored for the domain, or an empty list when it has none.
     */
    fun getPublishedQueries(@UserOwnsDomains domainId: Long): Mono<List<QueryBuilder>>

    /**
     * Retrieves query with given ID or fails with NoSuchElementException
     */
    fun getPublishedQuery(
            queryId: String,
            @UserOwnsDomains domainId: Long): Mono<QueryBuilder>
}
