/*
 * Intercepts add, register and delete calls on DomainTree and turns them into Spring application
 * events. After an add or register returns normally, it publishes an added event, and after a
 * delete it publishes a removed event; each is published from inside runAfterCommit. Before a
 * delete proceeds, the around advice reads the subtree of each deleted domain that has a parent
 * while it still exists. It computes node and display paths, refreshes host status, and then
 * publishes InheritedDomainsRemovedEvent.
 */
package com.telteno.fspms.domain

import com.telteno.common.account.NodePathUtils
import com.telteno.commons.java.spring.transaction.runAfterCommit
import com.telteno.fspms.api.domain.Domain
import com.telteno.fspms.api.domain.DomainNodeType
import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.domain.DomainTreeReader
import com.telteno.fspms.api.domain.DomainTreeUtils
import com.telteno.fspms.api.domain.Host
import com.telteno.fspms.api.domain.operation.AddDomains
import com.telteno.fspms.api.installation.Product
import com.telteno.fspms.api.status.HostsStatusReader
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.AfterReturning
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Component

@Aspect
@Component
class DomainTreeAspect(
    private val domainTree: DomainTree,
    private val treeRepository: DomainTreeRepository,
    private val eventPublisher: ApplicationEventPublisher
) {

    @AfterReturning(
        """
    (
        execution(* com.telteno.fspms.api.domain.DomainTree.register(..)) || 
        execution(* com.telteno.fspms.api.domain.DomainTree.add(..))
    ) && args(addDomains)
    """
    )
    /**
     * Runs only when register or add returns without throwing, and the AddDomains argument is
     * bound by its type.
     */
    fun domainAdded(addDomains: AddDomains) {
        runAfterCommit { eventPublisher.publishEvent(DomainsAddedEvent(addDomains.domains)) }
    }

    @AfterReturning(
        """
    execution(* com.telteno.fspms.api.domain.DomainTree.delete(..)) && args(domainIds)
    """
    )
    /**
     * A null id array still reaches runAfterCommit, but then nothing is published.
     */
    fun afterDomainRemoved(domainIds: LongArray?) =
        runAfterCommit {
            if (domainIds != null) eventPublisher.publishEvent(DomainsRemovedEvent(domainIds))
        }

    @Around(
        """
    execution(* com.telteno.fspms.api.domain.DomainTree.delete(..)) && args(domainIds)
    """
    )
    /**
     * Everything before proceed runs while the domains still exist, so their subtrees can be read.
     * If delete then throws, the inherited-removal event is already published. With null ids it
     * only proceeds.
     */
    fun domainRemoved(joinPoint: ProceedingJoinPoint, domainIds: LongArray?): Any? {
        if (domainIds != null) {
            val baseNodePaths = treeRepository.getNodePaths(domainIds.toSet(), false)
            // Root domains have no parent id in their node path, so they add no inherited-removal
            // entries.
            val havingParentNodeIds = baseNodePaths.entries
                .filter { (_, path) -> NodePathUtils.extractParentId(path).isPresent }
                .map { it.key }
                .toSet()
            // Deleting a domain together with its descendant visits shared domains twice, and the
            // later visit overwrites the map entry.
            val domainsToPaths = queryDescendantDomainsWithPaths(havingParentNodeIds)
            // Hosts are updated in place, so the event's map keys carry fresh status.
            fillHostsWithProductOids(domainsToPaths.keys)
            eventPublisher.publishEvent(InheritedDomainsRemovedEvent(domainsToPaths))
        }
        return joinPoint.proceed()
    }

    /**
     * Ids for which getDomainPath is empty are skipped, and entries keep their visit order.
     */
    private fun queryDescendantDomainsWithPaths(domainIds: Set<Long>): Map<Domain, DomainPath> {
        val domains = LinkedHashMap<Domain, DomainPath>()
        domainIds.forEach { id ->
            domainTree.getDomainPath(id).ifPresent { parents ->
                DomainTreeReader { domainTree.getTree(it, id) }
                    .tree
                    .accept { domain: Domain ->
                        val upperDomains = parents.subList(0, parents.lastIndex).toTypedArray()
                        // For a non-root domain, the display path stops at its parent's chain,
                        // while the node path uses the domain's own chain.
                        val allUpperDomains =
                            if (!domain.isRoot) upperDomains + domain.parent.pathToRoot
                            else upperDomains
                        val nodePath = DomainTreeUtils.getNodePath(upperDomains + domain.pathToRoot)
                        val displayPath = DomainTreeUtils.getDisplayPath(allUpperDomains)
                        domains[domain] = DomainPath(nodePath, displayPath)
                    }
            }
        }
        return domains
    }

    /**
     * Fetches status for all host ids against every product's full version OID code in one call.
     * Hosts with no entry stay unchanged.
     */
    private fun fillHostsWithProductOids(domains: Collection<Domain>): List<Domain> {
        val hostIds = domains
            .filter { it.type == DomainNodeType.HOST }
            .map { it.id }
            .toSet()
        val productOids = Product.values().map { it.versionOid.fullCode }.toSet()
        val hostsStatus =
            HostsStatusReader { domainTree.loadStatusInfo(hostIds, productOids, it) }.hostsStatuses
        domains
            .filter { it.type == DomainNodeType.HOST }
            .map { it as Host }
            .forEach { host ->
                hostsStatus[host.id]?.let {
                    host.updateStatusInfo(it)
                }
            }
        return domains.toList()
    }
}
