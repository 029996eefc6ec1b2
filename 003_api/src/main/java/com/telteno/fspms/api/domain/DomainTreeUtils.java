/*
 * Static helpers that turn domains and root paths into ID arrays, display strings and node paths,
 * and gather domains or hosts below a list of domains.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.account.NodePathUtils;
import com.telteno.common.lang.AssertUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class DomainTreeUtils
{
    public static long[] getDomainIdArray(final Collection<? extends Domain> domains)
    {
        // getIdWithCheck throws as soon as it meets a domain without an assigned ID.
        return domains.stream().mapToLong(DomainTreeUtils::getIdWithCheck).toArray();
    }

    public static String getDisplayPath(final Domain[] pathToRoot)
    {
        // Joins toString values root first with "/", e.g. a root "Root" and its child "Lab" give
        // "Root/Lab".
        return Arrays.stream(pathToRoot).map(Domain::toString).collect(Collectors.joining("/"));
    }

    public static String getNodePath(final Domain[] pathToRoot)
    {
        // IDs come root first because getPathToRoot orders them that way, and every one must be
        // assigned.
        final long[] ids = Arrays.stream(pathToRoot).mapToLong(DomainTreeUtils::getIdWithCheck).toArray();

        return NodePathUtils.createNodePath(ids);
    }

    public static String getNodePath(final Domain domain)
    {
        return getNodePath(domain.getPathToRoot());
    }

    private static long getIdWithCheck(final Domain domain)
    {
        final long id = domain.getId();
        AssertUtils.checkParam(id != Domain.NOT_ASSIGNED, "ID of domain " + domain + " has not been initialized");

        return id;
    }

    public static List<Domain> getAllAffectedDomains(final List<? extends Domain> domains)
    {
        final List<Domain> allAffectedDomains = new ArrayList<>();

        // Each domain appends itself and, through its own addDescendantsAndSelf, its descendants
        // into one shared list; nothing removes a domain appended twice.
        domains.forEach(domain -> domain.addDescendantsAndSelf(allAffectedDomains));

        return allAffectedDomains;
    }

    public static List<Host> getDescendantHosts(final List<? extends Domain> domains,
                                                final Predicate<Domain> domainMatcher)
    {
        final List<Host> descendantHosts = new ArrayList<>();

        // Every call appends into the same list, so hosts follow the order of the input domains.
        domains.forEach(domain -> domain.getDescendantHosts(descendantHosts, domainMatcher));

        return descendantHosts;
    }

    public static Set<Host> getDescendantHostsSet(final Collection<? extends Domain> domains)
    {
        final Set<Host> hosts = new HashSet<>();

        // The HashSet drops a host reached from more than one input domain, and the matcher
        // accepts every domain.
        domains.forEach(domain -> domain.getDescendantHosts(hosts, d -> true));

        return hosts;
    }
}
