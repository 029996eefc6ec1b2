/*
 * Collects the outcome of one Active Directory rule run and writes it as info log lines: counts of
 * found, unmanaged and deleted hosts, plus lists of created, updated and moved domains. Callers
 * record facts through the setter-like methods in any order, and log reads them all at the end.
 * The two getters hand out the live internal lists, not copies.
 */
package com.telteno.fspms.service.adrules;

import com.telteno.fsa.ad.ldap.Computer;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.Host;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class AdRuleResults {
    private int adHostsCount;
    private int unmanagedHostsCount;
    private final List<Computer> newUnmanagedHosts = new ArrayList<>();
    private int deletedUnmanagedHostsCount;
    private final List<Domain> newDomains = new ArrayList<>();
    private final List<Domain> updatedDomains = new ArrayList<>();
    private final List<Domain> movedDomains = new ArrayList<>();
    /**
     * Starts as an empty array so log can test its length before deletedDomains is ever called;
     * only the length is read here, never the ids.
     */
    private long[] deletedDomains = new long[0];

    public void foundAdHosts(int count) {
        adHostsCount = count;
    }

    public int getAdHostsCount() {
        return adHostsCount;
    }

    public void totalUnmanagedHosts(int count) {
        unmanagedHostsCount = count;
    }

    public void newUnmanagedHost(Computer host) {
        newUnmanagedHosts.add(host);
    }

    public void deletedUnmanagedHosts(int count) {
        deletedUnmanagedHostsCount = count;
    }

    public void newDomain(Domain domain) {
        newDomains.add(domain);
    }

    public void updatedDomain(Domain domain) {
        updatedDomains.add(domain);
    }

    public void movedDomain(Domain domain) {
        movedDomains.add(domain);
    }

    /**
     * Keeps the caller's array itself, so later changes to it show up in log.
     */
    public void deletedDomains(long[] domainIds) {
        deletedDomains = domainIds;
    }

    public List<Computer> getNewUnmanagedHosts() {
        return newUnmanagedHosts;
    }

    public List<Domain> getMovedDomains() {
        return movedDomains;
    }

    public void log(Logger logger) {
        logger.info("{} hosts found in Active Directory, {} of them unmanaged", adHostsCount, unmanagedHostsCount);
        newUnmanagedHosts.forEach(host -> logger.info(
                "Host {} added to unmanaged hosts (DNS={}, DN={}, GUID={})",
                host.getHostName(), host.getDnsName(), host.getDistinguishedName(), host.getGuid()));
        // A zero count is not logged, and neither is an empty deleted-domain array.
        if (deletedUnmanagedHostsCount > 0)
            logger.info("{} unmanaged hosts deleted", deletedUnmanagedHostsCount);
        newDomains.forEach(domain -> logger.info("Domain {} created", domain));
        updatedDomains.forEach(domain -> logger.info("Domain {} updated", domain));
        // Moved entries are split by type. Composite domains are logged by their string form and
        // hosts by host identity; a moved domain that is neither type is not logged at all.
        movedDomains.stream().filter(domain -> domain instanceof CompositeDomain)
                .forEach(domain -> logger.info("Domain {} moved", domain));
        movedDomains.stream().filter(domain -> domain instanceof Host)
                .forEach(domain -> logger.info("Host having identity {} moved", domain.getHostIdentity()));
        if (deletedDomains.length > 0)
            logger.info("Some policy domain(s)/host(s) were deleted, see domain tree audit log for details");
    }
}
