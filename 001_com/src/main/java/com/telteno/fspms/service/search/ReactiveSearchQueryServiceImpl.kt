/*
 * Loads a domain's published search queries from table rows in a database transaction, parses each
 * row's first column as JSON into a QueryBuilder, and finds one query by ID in that list. The
 * blocking load runs on the elastic scheduler.
 */
package com.telteno.fspms.service.search

import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.search.QueryBuilder
import com.telteno.fspms.db.DbOperations
import org.springframework.stereotype.Service
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

@Service
class ReactiveSearchQueryServiceImpl(
        private val queryRepository: SearchQueryRepository,
        private val dbOperations: DbOperations
) : ReactiveSearchQueryService {

    override fun getPublishedQueries(domainId: Long): Mono<List<QueryBuilder>> =
            Mono.fromCallable {
                // Only the row read is transactional; JSON parsing happens afterwards in map.
                dbOperations.transactionOperations.execute {
                    queryRepository.getTableRows(domainId)
                }
            }.map { rows ->
                rows.tableOids.flatMap { tableOid ->
                    // each row holds the serialized query builder in its first column
                    rows.getTableRows(tableOid).entries.mapNotNull { (_, row) ->
                        (row[0] as String?)?.let { JsonUtils.fromJson(it, QueryBuilder::class.java) }
                    }
                }
            }.subscribeOn(Schedulers.elastic())

    /**
     * Kotlin's first throws NoSuchElementException when no ID matches, which fails the returned
     * Mono.
     */
    override fun getPublishedQuery(queryId: String, domainId: Long): Mono<QueryBuilder> =
            getPublishedQueries(domainId).map { queries ->
                queries.first { it.id == queryId }
            }

}
