/*
 * Writes audit lines to the "audit.domainTree" logger for domain tree changes: aspect advice runs
 * after add, register, move and importPending return normally, and an event listener handles
 * removal of inherited domains. register converts its input into the parent-to-child-ids map that
 * add expects and then reuses add, while importPending reuses move. Parent names and moved domains
 * are re-read from the domain_tree table through dbOperations; DataAccessExceptions on those
 * lookups are caught, so a lookup failure yields a null parent or missing lines instead of failing
 * the call. Every message names the acting user from AuthUtils.
 */
package com.telteno.fspms.audit;

import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.api.domain.operation.MoveDomains;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.InheritedDomainsRemovedEvent;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DataAccessException;
import org.springframework.scheduling.annotation.Async;

import static com.telteno.common.util.FCollections.entry;
import static com.telteno.fspms.api.domain.CompositeDomain.compositeDomain;
import static com.telteno.fspms.api.domain.Host.host;

/**
 * Composite operations that require audit logging.
 */
@Aspect
public class DomainTreeOperationsAudit {
    /**
     * Named logger, so audit output can be routed separately from application logs.
     */
    private final Logger auditLogger = LoggerFactory.getLogger("audit.domainTree");

    private final DbOperations dbOperations;
    private final NamedParameterQuerySplitter querySplitter;

    public DomainTreeOperationsAudit(DbOperations dbOperations) {
        this.dbOperations = dbOperations;
        // The splitter gets JDBC operations through a method reference and is used for the IN-list
        // query in queryDomains.
        querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);
    }

    /**
     * Because this is after-returning advice, nothing is logged when add throws; the returned map
     * supplies the ids the new children received.
     */
    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.add(..)) && args(addDomains)",
            returning = "parentDomainIdsToChildIds")
    public void add(AddDomains addDomains, Map<Long, long[]> parentDomainIdsToChildIds) {
        String userName = AuthUtils.getAuthenticatedOrSystemUserName();

        for (Map.Entry<Long, ? extends List<? extends Domain>> entry : addDomains.getParentDomainIdsToChildren().entrySet()) {
            Long parentDomainId = entry.getKey();
            // Looked up once per parent and shared by all its children.
            Domain parentDomain = getParentDomain(parentDomainId);

            List<? extends Domain> children = entry.getValue();
            long[] childIds = parentDomainIdsToChildIds.get(parentDomainId);
            // Children and ids are matched by index: the i-th id is taken as the id assigned to
            // the i-th child, and the loop runs over the returned ids.
            for (int i = 0; i < childIds.length; i++) {
                Domain addedDomain = children.get(i);
                long addedDomainId = childIds[i];
                // Hosts are logged with their identity; a null parent, from a null parent id or a
                // failed name lookup, gives the "added new host" wording.
                if (addedDomain instanceof Host) {
                    if (parentDomain != null) {
                        auditLogger.info("User '{}' added host {} (identity={}, id={}) to domain {} (id={})",
                                userName, addedDomain, addedDomain.getHostIdentity(), addedDomainId,
                                parentDomain, parentDomainId);
                    } else {
                        auditLogger.info("User '{}' added new host {} (identity={}, id={})",
                                userName, addedDomain, addedDomain.getHostIdentity(), addedDomainId);
                    }
                } else if (StringUtils.isNotBlank(addedDomain.getExternalReference())) {
                    // Non-host domains include the external reference only when it is non-blank.
                    auditLogger.info("User '{}' added domain {} (id={}, externalReference='{}') to domain {} (id={})",
                            userName, addedDomain, addedDomainId, addedDomain.getExternalReference(), parentDomain, parentDomainId);
                } else {
                    auditLogger.info("User '{}' added domain {} (id={}) to domain {} (id={})",
                            userName, addedDomain, addedDomainId, parentDomain, parentDomainId);
                }
            }
        }
    }

    /**
     * Delegates to add after deriving each child id from the domain objects, since this pointcut
     * captures no return value.
     */
    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.register(..)) && args(addDomains)")
    public void register(AddDomains addDomains) {
        // child IDs are taken from the registered domains themselves
        Map<Long, long[]> parentDomainIdsToChildIds = addDomains.getParentDomainIdsToChildren()
                .entrySet().stream()
                .map(entry -> entry(entry.getKey(),
                        entry.getValue().stream().mapToLong(Domain::getId).toArray()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        add(addDomains, parentDomainIdsToChildIds);
    }

    @AfterReturning("execution(* com.telteno.fspms.api.domain.DomainTree.move(..)) && args(moveDomains)")
    public void move(MoveDomains moveDomains) {
        String userName = AuthUtils.getAuthenticatedOrSystemUserName();

        for (Map.Entry<Long, long[]> entry : moveDomains.getNewParentDomainIdsToDomainIds().entrySet()) {
            Long parentDomainId = entry.getKey();
            Domain parentDomain = getParentDomain(parentDomainId);

            long[] domainIds = entry.getValue();

            // Domains are re-read by id, so an id with no matching row produces no audit line.
            Map<Long, Domain> domains = queryDomains(domainIds);
            for (Map.Entry<Long, Domain> domainEntry : domains.entrySet()) {
                Long domainId = domainEntry.getKey();
                Domain domain = domainEntry.getValue();
                if (domain instanceof Host) {
                    // A host without a name is logged by identity alone.
                    if (domain.getName() != null) {
                        auditLogger.info("User '{}' moved host {} (identity={}, id={}) to domain {} (id={})",
                                userName, domain, domain.getHostIdentity(), domainId, parentDomain, parentDomainId);
                    } else {
                        auditLogger.info("User '{}' moved host with identity {} (id={}) to domain {} (id={})",
                                userName, domain.getHostIdentity(), domainId, parentDomain, parentDomainId);
                    }
                } else {
                    auditLogger.info("User '{}' moved domain {} (id={}) to domain {} (id={})",
                            userName, domain, domainId, parentDomain, parentDomainId);
                }
            }
        }
    }

    /**
     * Pending imports are audited with the same "moved" messages as move.
     */
    @AfterReturning("execution(* com.telteno.fspms.api.domain.DomainTree.importPending(..)) && args(moveDomains)")
    public void importPending(MoveDomains moveDomains) {
        move(moveDomains);
    }

    @Async
    @EventListener(InheritedDomainsRemovedEvent.class)
    public void delete(InheritedDomainsRemovedEvent event) {
        String userName = AuthUtils.getAuthenticatedOrSystemUserName();
        // Only the keys of the domain-to-path map are used; the paths are not logged.
        for (Domain domain : event.getDomainsToPaths().keySet()) {
            if (domain instanceof Host) {
                if (domain.getName() != null) {
                    auditLogger.info("User '{}' deleted host {} (identity={}, id={})",
                            userName, domain, domain.getHostIdentity(), domain.getId());
                } else {
                    auditLogger.info("User '{}' deleted host with identity {} (id={})",
                            userName, domain.getHostIdentity(), domain.getId());
                }
            } else {
                auditLogger.info("User '{}' deleted domain {} (id={})",
                        userName, domain, domain.getId());
            }
        }
    }

    /**
     * Returns a composite domain carrying only the fetched name, used just for its text in log
     * messages.
     */
    private Domain getParentDomain(Long parentDomainId) {
        try {
            String parentDomainName = parentDomainId != null ?
                    dbOperations.queryForObject("SELECT name FROM domain_tree WHERE id=?", String.class, parentDomainId) : null;
            // A non-null id still yields a domain even if the stored name is null.
            return (parentDomainId != null) ?
                    compositeDomain().name(parentDomainName).build() :
                    null;
        } catch (DataAccessException e) {
            // Any DataAccessException during the lookup makes the parent unknown rather than
            // failing the audit.
            return null;
        }
    }

    private Map<Long, Domain> queryDomains(long[] domainIds) {
        // LinkedHashMap keeps the order in which rows arrive, so move logs domains in query order.
        Map<Long, Domain> domains = new LinkedHashMap<>(FCollections.getHashMapCapacity(domainIds.length));
        // Converting to a set removes duplicate ids before they are bound as the "ids" parameter.
        Set<Long> domainIdsSet = Arrays.stream(domainIds).boxed().collect(Collectors.toSet());
        try {
            querySplitter.query("SELECT id, name, host_identity, node_type = 'HOST' as is_host " +
                            "FROM domain_tree " +
                            "WHERE id IN (:ids)",
                    "ids", domainIdsSet,
                    rs -> {
                        // Columns are read by position: 1 id, 2 name, 3 host_identity, 4 the
                        // computed is_host flag choosing between a host and a composite domain.
                        Domain domain = rs.getBoolean(4) ?
                                host().identity(rs.getString(3)).build() :
                                compositeDomain().build();
                        domain.setName(rs.getString(2));
                        domains.put((Long) rs.getObject(1), domain);
                    });
        } catch (DataAccessException e) {
            // Ignore silently
        }

        // After a DataAccessException the map holds only rows read before the failure, possibly
        // none.
        return domains;
    }
}
