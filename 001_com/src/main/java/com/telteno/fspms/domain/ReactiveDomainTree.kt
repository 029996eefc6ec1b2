/*
 * Monitored reactive lookups of the current user's root domain id and of the domain tree that user
 * can see.
 */
package com.telteno.fspms.domain

import com.telteno.common.monitoring.Monitored
import com.telteno.fspms.api.domain.Domain
import reactor.core.publisher.Mono

@Monitored
interface ReactiveDomainTree {

    fun getRootDomainId(): Mono<Long>

    fun getCompositeDomains(): Mono<Domain>
}
