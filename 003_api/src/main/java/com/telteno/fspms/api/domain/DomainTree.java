package com.telteno.fspms.api.domain;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.api.domain.operation.MoveDomains;
import com.telteno.fspms.api.domain.operation.UpdateDomains;
import com.telteno.fspms.api.security.UserOwnsDomains;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

@Monitored
public interface DomainTree {

    /**
     * An empty attribute list requests domains only, with no status info.
     */
    List<String> DOMAINS_ONLY = Collections.emptyList();

    /**
     * A null attribute list requests full status info; callers must keep it separate from
     * DOMAINS_ONLY.
     */
    List<String> FULL_STATUS = null;

    /**
     * Replaces the whole tree by the given root domain.
     *
     * @param rootDomain root domain; one without an id keeps the id of the current root
     */
    @Secured("ROLE_ADMIN")
    void initDomainTree(CompositeDomain rootDomain);

    /**
     * Creates domains and returns their IDs.
     *
     * @param addDomains domains to add
     *
     * @throws DuplicateIdentityException if adding the duplicated device is denied
     */
    @Secured("ROLE_ADMIN")
    Map<Long, long[]> add(@UserOwnsDomains AddDomains addDomains) throws DuplicateIdentityException;

    /**
     * Adds hosts to the domain tree.
     * @param addDomains hosts to be added
     */
    @Secured("ROLE_INTERNAL_USER")
    void register(AddDomains addDomains);

    /**
     * Updates node status if it exists in domains tree.
     * @param node updated node status.
     */
    @Secured("ROLE_ADMIN")
    void updateStatus(Domain node);

    /**
     * Modifies domains according to the changes.
     *
     * Does not allow duplicate identity on specified domains.
     *
     * @param updateDomains domains with updated values
     *
     * @throws DuplicateIdentityException
     */
    @Secured("ROLE_ADMIN")
    void update(@UserOwnsDomains UpdateDomains updateDomains) throws DuplicateIdentityException;

    /**
     * Deletes domains.
     *
     * If the domain has children, then they will be deleted too.
     *
     * @param domainIds collection of identifiers of domains to be removed
     */
    @Secured("ROLE_ADMIN")
    void delete(@UserOwnsDomains long... domainIds);

    /**
     * Moves domains from one parent to another.
     *
     * Does not allow duplicate identity on specified domains.
     *
     * @param allDomainsToMove domains to move
     *
     * @throws DuplicateIdentityException if two different or identically owned domains have conflicting identities
     */
    @Secured("ROLE_ADMIN")
    void move(@UserOwnsDomains MoveDomains allDomainsToMove);

    /**
     * Imports pending hosts to the domain structure.
     *
     * Unlike move operation new domain tree is already in place, and source domain (pending container) is not needed.
     * @param allDomainsToMove domains to import.
     */
    @Secured("ROLE_INTERNAL_USER")
    void importPending(MoveDomains allDomainsToMove);

    /**
     * Enabling the auto removal of disconnected hosts
     * @param enabled true to enable, false to disable the feature
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setAutoremovalEnabled(boolean enabled);

    /**
     * Set the time after which a host is considered disconnected.
     * @param timeout - the timeout (seconds)
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setDisconnectionAge(long timeout);

    /** Sets the delay in seconds after which
     *  disconnected hosts will be stored in deleted hosts table
     * @param delayInSeconds Delay in seconds
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setRemovalDelay(long delayInSeconds);

    /**
     * Returns ID of the root domain
     * @return ID of the root domain
     */
    long getRootDomainId();

    /**
     * Returns tree.
     * @param attributes the additional status info oids to write.
     * @return root of the tree.
     */
    Domain getTree(Collection<String> attributes);

    /**
     * Writes domain tree to output stream, starting with the root domain.
     * @param out output stream to write tree to.
     * @return last-revision.
     */
    long getTree(OutputStream out);

    /**
     * Writes sub tree with status info to output stream.
     * @param out - written is sent to this output stream
     * @param rootDomainId - sub tree root id
     * @return last-revision
     */
    long getTree(OutputStream out, @UserOwnsDomains long rootDomainId);

    /**
     * Returns filtered tree from index.
     * @param out - stream to write data.
     * @param restrictions - restrictions to use.
     * @return last-revision
     */
    long getFilteredTree(OutputStream out, Collection<FilteringCondition> restrictions);

    /**
     * Writes domain tree changes to output stream.
     *
     * If base revision has expired then BaseRevisionExpiredException is thrown.
     * @param baseRevision the base revision of change.
     * @param out output stream to write tree to.
     * @param maxKnownLastConnectionTime maximum last connection time known by client. Times before or equal to the value will not be written.
     * @return last-revision.
     * @throws BaseRevisionExpiredException if base revision has expired.
     */
    long getTreeChanges(long baseRevision, OutputStream out, Optional<Long> maxKnownLastConnectionTime) throws BaseRevisionExpiredException;

    /**
     * Returns a tree that holds only composite domains.
     */
    Domain getCompositeDomains();

    Map<Long, String> getPolicyCounters();

    /**
     * Updates last used revision for given domains.
     * @param domainIds domain ids.
     */
    @Secured("ROLE_INTERNAL_USER")
    void updateRevision(long... domainIds);

    /**
     * Updates revision for all domains, which have descendant hosts.
     * @param domainId domain id.
     */
    @Secured("ROLE_INTERNAL_USER")
    void updateRevisionRecursively(long domainId);

    /**
     * Returns status info for the requested OIDs of a domain the user owns.
     */
    Map<String, String> getStatusInfo(@UserOwnsDomains long domainId, Collection<String> oids);

    void loadStatusInfo(@UserOwnsDomains Set<Long> nodes, Collection<String> oids, OutputStream out);

    @AdminIsRoot
    void getNewHosts(OutputStream out, Collection<String> attributes);

    @AdminIsRoot
    List<Host> getNewHosts();

    /**
     * Returns domain with given ID.
     *
     * @param domainId domain ID
     *
     * @return domain or empty if the domain cannot be found
     */
    Optional<Domain> getDomain(@UserOwnsDomains long domainId);

    /**
     * Returns domain path with given ID.
     *
     * @param domainId domain ID
     *
     * @return domain path or empty if the domain cannot be found
     */
    Optional<List<Domain>> getDomainPath(@UserOwnsDomains long domainId);

    String getDomainName(long domainId);

    /**
     * Returns number of all descendant hosts including domain itself if it is a host
     * @param domainId domain id
     * @return number of descendants
     */
    int getDescendantHostCount(@UserOwnsDomains long domainId);

    int getNewHostCount();

    boolean isAutoremovalEnabled();

    /**
     * Infinite is returned if auto removal is disabled
     * @return previously set or default timeout in seconds after which a host is considered disconnected
     */
    long getDisconnectedHostTimeout();

    /**
     * @return previously set or default timeout in seconds after which a disconnected host is removed
     */
    long getDisconnectedHostRemovalDelay();

    /**
     * Get default host removal setting enabled/disabled
     * @return default value
     */
    boolean isAutoremovalEnabledDefault();

    /**
     * Get default disconnection timeout in seconds
     * @return default value
     */
    long getDisconnectedHostTimeoutDefault();

    /**
     * Get default host removal default delay in seconds.
     * @return default value
     */
    long getDisconnectedHostRemovalDelayDefault();

}
