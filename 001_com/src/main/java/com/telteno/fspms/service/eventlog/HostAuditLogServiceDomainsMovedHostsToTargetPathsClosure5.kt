/*
 * Predicate that is true when the last domain in the pair's list has node type HOST. An empty list
 * makes last() throw.
 */
package com.telteno.fspms.service.eventlog

import com.telteno.fspms.api.domain.Domain
import com.telteno.fspms.api.domain.DomainNodeType
import kotlin.Pair

internal object HostAuditLogServiceDomainsMovedHostsToTargetPathsClosure5 : (Pair<List<Domain>, String>) -> Boolean {
    override operator fun invoke(it: Pair<List<Domain>, String>) = it.first.last().type == DomainNodeType.HOST
}
