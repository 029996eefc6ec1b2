/*
 * Defers reading newHosts from the captured DomainTree until invoked, returning that list on each
 * call.
 */
package com.telteno.fspms.service.search.index

import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.domain.Host

internal class SolrIndexServiceImplReindexPendingHostsClosure1x1(private val receiver: DomainTree) : () -> List<Host> {
    override fun invoke(): List<Host> = receiver.newHosts
}
