/*
 * Builds a report scope tree from the composite domain hierarchy, where each node carries its
 * domain's host count. One faceted search over the root domain supplies every count, and a
 * recursive walk copies the domain tree into ScopeItem nodes.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.domain.Domain
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.fieldFacetNoLimit
import com.telteno.fspms.api.search.filter
import com.telteno.fspms.api.search.toMap
import com.telteno.fspms.domain.ReactiveDomainTree
import com.telteno.fspms.reporting.dto.ScopeItem
import com.telteno.fspms.service.search.ReactiveSearchService
import org.springframework.stereotype.Service
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

@Service
class ReportScopeService(private val reactiveDomainTree: ReactiveDomainTree, private val searchService: ReactiveSearchService) {

    fun getScopeTree(): Mono<ScopeItem> {
        // The whole chain subscribes on the elastic scheduler, so the work runs off the caller's
        // thread.
        return reactiveDomainTree.getCompositeDomains()
                .flatMap { domains ->
                    // Host count per domain id, faceted over the domain subtree
                    val query = filter(
                            CommonField.TYPE to "host"
                    ).fieldFacetNoLimit(CommonField.DOMAIN_ID)

                    // Only the first facet is read.
                    searchService.reactiveSearch(query, *longArrayOf(domains.id)).map {
                        toScopeTree(domains, it.facets.firstOrNull().toMap())
                    }
                }.subscribeOn(Schedulers.elastic())
    }

    private fun toScopeTree(domain: Domain, idToCount: Map<String, Long>): ScopeItem {
        val childItems = domain.children.map { toScopeTree(it, idToCount) }
        // Facet keys are strings, so the id is converted. Domains with no hosts get 0 and still
        // appear in the tree.
        return ScopeItem(domain.id, "$domain", idToCount[domain.id.toString()] ?: 0, childItems)
    }
}
