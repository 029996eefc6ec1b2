/*
 * Decides whether a user may act on domains, users or scheduled reports, and returns the answer as
 * a Mono. The user and report checks look up a domain id in the database and then delegate to
 * userOwnsDomains. userOwnsDomains compares domain tree paths: a domain is owned when its path
 * starts with the path of the user's own domain. Root access always passes, and a denial is
 * signalled as an AccessDeniedException error, never as false.
 */
package com.telteno.fspms.security.reactive

import com.telteno.fspms.api.users.User
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.domain.ReactiveDomainTreeRepository

import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.security.access.AccessDeniedException
import org.springframework.stereotype.Component

import reactor.core.publisher.Mono

@Component
class ReactiveSecurityValidator(
    private val dbOperations: DbOperations,
    private val reactiveTreeRepository: ReactiveDomainTreeRepository
) {

    fun userOwnsRootDomain(user: User): Mono<Boolean> {
        return if (user.hasRootDomainAccess())
            Mono.just(true)
        else
            Mono.error(AccessDeniedException("Access to root domain required"))
    }

    /**
     * An empty id set is accepted at once, and no lookup is made.
     */
    fun userOwnsDomains(user: User, domainIds: Set<Long>): Mono<Boolean> = if (user.hasRootDomainAccess() || domainIds.isEmpty())
        Mono.just(true)
    else {
        // The ids are copied so the user's own domain can join the same path query without
        // becoming one of the domains that are checked.
        val domains = domainIds.toMutableSet()
        domains += user.domainId
        reactiveTreeRepository.getNodePaths(domains)
            .flatMap { domainPaths ->
                // A domain is owned when its path lies below the user's own domain path
                val authUserDomainPath = domainPaths[user.domainId] ?: "-1"
                // For example, with a user path "1.4", a domain at "1.4.7" passes and a domain at
                // "1.5" is reported as the denied domain.
                domainIds.firstOrNull { domainPaths[it]?.startsWith(authUserDomainPath) == false }.let { deniedDomain ->
                    if (deniedDomain == null)
                        Mono.just(true)
                    else
                        Mono.error(AccessDeniedException("Access to domain $deniedDomain is denied for user ${user.fullUsername}"))
                }
            }
    }

    fun userOwnsUserWithUsername(user: User, username: String): Mono<Boolean> =
        Mono.just(user)
            .map {
                // The domain lookup runs inside dbOperations' transaction template.
                dbOperations.transactionOperations.execute {
                    dbOperations.queryForObject(
                        "SELECT domain_id FROM users WHERE username = ?",
                        Long::class.java,
                        username
                    )
                }
            }
            .onErrorMap(EmptyResultDataAccessException::class.java) {
                // A username with no row is reported as an access denial, not as a missing user.
                AccessDeniedException("Access to user $username is denied for user ${user.fullUsername}")
            }
            .flatMap { userId ->
                userOwnsDomains(user, setOf(userId))
            }

    /**
     * Root users are filtered out before the query, so the Mono is empty and switchIfEmpty turns
     * that into true; other users have the report's domain checked through userOwnsDomains.
     */
    fun userOwnsScheduledReport(user: User, scheduledReportId: Long): Mono<Boolean> =
        Mono.just(user)
            .filter { !user.hasRootDomainAccess() }
            .map {
                dbOperations.transactionOperations.execute {
                    dbOperations.queryForObject(
                        "SELECT domain_id FROM scheduled_reporting_configs WHERE id = ? ",
                        Long::class.java,
                        scheduledReportId
                    )
                }
            }
            .flatMap { domainId -> userOwnsDomains(user, setOf(domainId)) }
            .switchIfEmpty(Mono.just(true))
}
