/*
 * Predicate over a pair of an optional domain list and a string: true only when the optional is
 * present and its list is non-empty.
 */
package com.telteno.fspms.service.eventlog

import com.telteno.fspms.api.domain.Domain
import java.util.Optional
import kotlin.Pair

internal object HostAuditLogServiceDomainsMovedHostsToTargetPathsClosure3 : (Pair<Optional<List<Domain>>, String>) -> Boolean {
    override operator fun invoke(it: Pair<Optional<List<Domain>>, String>): Boolean {
        val domainPathOptional = it.first
        if (domainPathOptional.isPresent) {
            return domainPathOptional.get().isNotEmpty()
        }

        return false
    }
}
