/*
 * Adapts the blocking node-path lookup for reactive callers: the lookup runs inside a transaction
 * on a Reactor elastic worker, off the subscriber's thread.
 */
package com.telteno.fspms.domain

import org.springframework.stereotype.Repository
import org.springframework.transaction.support.TransactionOperations
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

/**
 * [DomainTreeRepository] subset adapted for reactive access
 */
@Repository
class ReactiveDomainTreeRepository(
    private val transactionOperations: TransactionOperations,
    private val repository: DomainTreeRepository
) {
    fun getNodePaths(nodeIds: Set<Long>): Mono<Map<Long, String>> = Mono
        .fromCallable {
            // If execute returns null, fromCallable completes the Mono empty instead of emitting a
            // value.
            transactionOperations.execute {
                repository.getNodePaths(nodeIds, true)
            }
        }
        .subscribeOn(Schedulers.elastic())
}
