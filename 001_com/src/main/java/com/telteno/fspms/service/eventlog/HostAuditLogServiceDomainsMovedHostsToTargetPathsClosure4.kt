/*
 * Unwraps the pair's optional domain list and keeps the string. On an empty optional, get()
 * throws, so callers must check presence first.
 */
package com.telteno.fspms.service.eventlog

import com.telteno.fspms.api.domain.Domain
import java.util.Optional
import kotlin.Pair

internal object HostAuditLogServiceDomainsMovedHostsToTargetPathsClosure4 : (Pair<Optional<List<Domain>>, String>) -> Pair<List<Domain>, String> {
    override operator fun invoke(it: Pair<Optional<List<Domain>>, String>) = Pair(it.first.get(), it.second)
}
