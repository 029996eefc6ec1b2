/*
 * Answers ReactiveDomainTree from the authenticated user. The root id is the user's domain id, and
 * the composite tree is built by streaming domain rows into a DomainTreeBuilder.
 */
package com.telteno.fspms.domain

import com.telteno.fspms.api.domain.Domain
import com.telteno.fspms.api.users.User
import com.telteno.fspms.auth.ReactiveAuthUtils
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.oid.OidRepository
import org.springframework.stereotype.Service
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

@Service
class ReactiveDomainTreeImpl(
    private val dbOperations: DbOperations,
    private val oidRepository: OidRepository
) : ReactiveDomainTree {

    /**
     * Empty when the authenticated-user Mono is empty.
     */
    override fun getRootDomainId(): Mono<Long> =
            ReactiveAuthUtils.getAuthenticatedUser().map { it.domainId }

    /**
     * Returns tree of domains the user has access to.
     */
    override fun getCompositeDomains(): Mono<Domain> =
            ReactiveAuthUtils.getAuthenticatedUser()
                    .flatMap { compositeDomains(it) }
                    .subscribeOn(Schedulers.elastic())

    /**
     * Without root access, only rows whose node_path begins with the user's domain path are read,
     * and that set includes the domain itself. Ordering by node_path puts each ancestor before its
     * descendants.
     */
    private fun compositeDomains(user: User): Mono<Domain> {
        val hasRoot = user.hasRootDomainAccess()
        val domainId: Long = user.domainId

        val domainConditionString =
                if (!hasRoot) {
                    "AND node_path LIKE (SELECT CONCAT(node_path, '%') FROM domain_tree WHERE id=$domainId) "
                } else {
                    ""
                }
        val builder = DomainTreeBuilder(oidRepository.oidDictionary)
        // The query fills the builder before Mono.just is reached, so this blocking work runs at
        // subscription time on the elastic scheduler.
        dbOperations.transactionOperations.execute {
            dbOperations.query(
                    """
            SELECT id, node_path, name, comment, node_type, external_reference, NULL as oid_id, NULL as value 
            FROM domain_tree 
            WHERE node_type = 'DOM' $domainConditionString
            ORDER BY node_path 
            """
                            .trimMargin(),
                    builder
            )
        }
        return Mono.just(builder.domainTree)
    }
}
