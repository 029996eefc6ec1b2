package com.telteno.fspms.service.search

import com.telteno.common.monitoring.Monitored
import com.telteno.fspms.api.search.Query
import com.telteno.fspms.api.search.QueryBuilder
import com.telteno.fspms.api.search.SearchResults
import com.telteno.fspms.api.security.UserOwnsDomains
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * Search service that is using Reactive additional functionality
 */
@Monitored
interface ReactiveSearchService {

    /**
     * Executes search query asynchronously.<br></br>
     * Search is executed in NRT mode, which means that
     * search results may be slightly delayed after data change.<br></br>
     * Search does not require writing transaction to finish and does not do data updates.
     *
     * @param domainIds domain ids, on which search query should execute
     * @return async search results
     */
    fun reactiveSearch(
            query: Query,
            @UserOwnsDomains vararg domainIds: Long): Mono<SearchResults>

    /**
     * Performs reactive search for given query builder and returns it as Flux.
     */
    fun reactiveSearch(
            queryBuilder: QueryBuilder,
            @UserOwnsDomains vararg domainIds: Long): Flux<SearchResults>
}
