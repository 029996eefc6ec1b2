package com.telteno.fspms.api.domain;

import NortaZo.TelteNo.mib.MIB;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.annotation.Secured;

/**
 * Composite view of the domains, hosts and host statuses.
 */
public interface DomainTree {

    /**
     * An empty list, as opposed to FULL_STATUS which is null. getTree tells them apart, so pass
     * these constants rather than arbitrary lists: empty asks for domains without statuses.
     */
    List<String> DOMAINS_ONLY = Collections.emptyList();
    /**
     * Null stands for "all statuses", so compare against it with ==; calling methods on it throws
     * NullPointerException.
     */
    List<String> FULL_STATUS = null;

    /**
     * Initializes domain tree with specified root domain.
     *
     * @param rootDomain      (non-<tt>null</tt>) root domain to specify
     */
    @Secured("ROLE_ADMIN")
    void initDomainTree(CompositeDomain rootDomain);

    /**
     * Adds domains to tree.
     *
     * @param addedDomains (non-<tt>null</tt>) new domains to add, indexed by
     *                     existing parent's ID
     * @return assigned IDs of newly added domains, indexed by parent ID
     */
    @Secured("ROLE_ADMIN")
    Map<Long, long[]> add(Map<Long, ? extends List<? extends Domain>> addedDomains)
            throws DuplicateHostIdentityException;

    /**
     * Updates existing domains.
     *
     * @param updatedDomains (non-<tt>null</tt>) domains to update
     */
    @Secured("ROLE_ADMIN")
    void update(Collection<? extends Domain> updatedDomains) throws DuplicateHostIdentityException;

    /**
     * Deletes existing domains recursively.
     *
     * @param deletedDomainIds array of IDs of ancestors of subtrees to delete
     *                         (i.e. these domains are deleted as well with entire subtrees)
     */
    @Secured("ROLE_ADMIN")
    void delete(long[] deletedDomainIds);

    /**
     * Moves subtrees to specified target.
     *
     * @param movedDomainIdsByParentId domain IDs (indexed by target parent ID)
     */
    @Secured("ROLE_ADMIN")
    void move(Map<Long, long[]> movedDomainIdsByParentId);

    /**
     * Enables or disables <tt>isAutoremovalEnabled</tt> setting.
     */
    @Secured("ROLE_ADMIN")
    void setAutoremovalEnabled(boolean enabled);

    /**
     * Sets <tt>DisconnectedHostTimeout</tt> setting.
     *
     * @param disconnectedHostTimeoutMillis new timeout value in millis
     */
    @Secured("ROLE_ADMIN")
    void setDisconnectionAge(long disconnectedHostTimeoutMillis);

    /**
     * Sets <tt>removalDelay</tt> setting.
     *
     * @param removalDelayMillis new delay in millis
     */
    @Secured("ROLE_ADMIN")
    void setRemovalDelay(long removalDelayMillis);

    /**
     * @return root domain ID
     */
    long getRootDomainId();

    /**
     * Returns domain tree snapshot.
     *
     * @param oids collection of OIDs (non-null elements) or constant
     *             {@link #FULL_STATUS} or constant {@link #DOMAINS_ONLY}
     */
    Domain getTree(Collection<String> oids);

    /**
     * Registers OIDs whose statuses are to be cached.
     */
    void registerCachedOids(Collection<String> oids);

    /**
     * Writes domain tree into <code>out</code>.
     *
     * @param out output stream to write results to
     * @return tree revision
     */
    long getTree(OutputStream out);

    /**
     * Writes changed domains into <code>out</code> since <code>baseRevision</code>.
     *
     * @param out            output stream to write results to
     * @param baseRevision   tree revision of current domain tree at client
     * @param clientMaxLastConnectionTime
     * @return actual server tree revision
     * @throws com.telteno.fspms.api.domain.BaseRevisionExpiredException
     *          if (at least some) incremental updates are lost
     */
    long getTreeChanges(long baseRevision, OutputStream out, Long clientMaxLastConnectionTime)
            throws BaseRevisionExpiredException;

    /**
     * Returns associations between domain IDs and their (serialized) policy
     * counters.
     *
     * @return policy counters indexed by domain ID
     */
    Map<Long, String> getPolicyCounters();

    /**
     * Update revision of current domain tree.
     *
     * @param rev revision (version number) to assign to
     *            current domain tree
     */
    @Secured("ROLE_ADMIN")
    void updateRevision(long rev);

    /**
     * Sets last connection time for the specified domain.
     *
     * @param domainId logical ID of the domain whose connection time is about
     *                 to set
     * @param time     new connection time in milliseconds (number of milliseconds
     *                 since January 1, 1970, 00:00:00 GMT) or <code>null</code> to clear
     *                 previously set value.
     */
    @Secured("ROLE_ADMIN")
    void setLastConnectionTime(long domainId, Long time);

    /**
     * Returns component statuses of the specified host (given its ID).
     */
    Map<String, String> getStatusInfo(long domainId, Collection<String> oids);

    /**
     * Writes new hosts into <code>out</code>.
     *
     * @param out output stream to write results to
     */
    void getNewHosts(OutputStream out);

    /**
     * @param domainId   ID of composite domain
     * @param productOidToSimpleMibMap MIBs indexed by product OID
     * @return product OIDs mapped to their versions
     */
    Map<String, Integer> getDomainMibVersions(long domainId, Map<String, MIB> productOidToSimpleMibMap);

    List<Domain> getDomainPath(long domainId, Collection<String> oids);

    /**
     * @param domainId                 ID of composite domain
     */
    int getDescendantHostCount(long domainId);

    /**
     * Returns <tt>isAutoremovalEnabled</tt> setting.
     */
    boolean isAutoremovalEnabled();

    /**
     * Returns default value of "isAutoremovalEnabled" setting.
     */
    boolean isAutoremovalEnabledDefault();

    /**
     * Returns &quot;disconnection age&quot; setting (i.e. time interval,
     * measured in milliseconds since last host connection,
     * within which such host is considered connected).
     */
    long getDisconnectedHostTimeout();

    /**
     * Returns default value of "disconnection age" setting.
     */
    long getDisconnectedHostTimeoutDefault();

    /**
     * Returns "removal delay" setting (i.e. time interval, measured in
     * milliseconds, after which disconnected hosts are removed).
     */
    long getDisconnectedHostRemovalDelay();

    /**
     * Returns default value of "removal delay" setting.
     */
    long getDisconnectedHostRemovalDelayDefault();
}
