/*
 * Writes audit lines to the "audit.domainTree" logger for additions, moves and deletions in the
 * domain tree, as AspectJ advice around DomainTree.add, move and delete. Each advice gets the
 * acting user name, looks up domain names and host identities in the domain_tree table through
 * DbOperations, and logs one line per affected domain, worded for a host or for a domain.
 * Additions and moves are logged only after the call returns normally. Deletion is wrapped so that
 * the rows are read before they are removed. A DataAccessException in a lookup is caught, so it
 * drops names or entries instead of failing the advice.
 */
package com.telteno.fspms.audit;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

@Aspect
public class DomainTreeOperationsAuditLogger {
    /**
     * A fixed logger category rather than one named after the class; every audit line of this
     * aspect goes to it.
     */
    private final Logger auditLogger = LoggerFactory.getLogger("audit.domainTree");
    private final DbOperations dbOperations;

    @Inject
    public DomainTreeOperationsAuditLogger(DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    /**
     * The returned map gives, for each parent id, the ids assigned to its new children, in the
     * same order as that parent's child list, so index i pairs a child with its id. For example,
     * parent 7 with children [hostA, domB] and ids [41, 42] logs hostA with ID 41 and domB with ID
     * 42.
     */
    @AfterReturning(
            pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.add(..)) && args(parentDomainIdsToChildren)",
            returning = "parentDomainIdsToChildIds")
    public void add(Map<Long, ? extends List<? extends Domain>> parentDomainIdsToChildren,
            Map<Long, long[]> parentDomainIdsToChildIds) {
        final String userName = getUserName();

        for (Map.Entry<Long, ? extends List<? extends Domain>> entry : parentDomainIdsToChildren.entrySet()) {
            Long parentDomainId = entry.getKey();
            // Null when the parent id is null or its lookup fails; hosts are then logged as new
            // hosts with no parent, while domains are still logged with a null parent.
            Domain parentDomain = getParentDomain(parentDomainId);

            List<? extends Domain> children = entry.getValue();
            long[] childIds = parentDomainIdsToChildIds.get(parentDomainId);

            // The loop is bounded by the id array, so each returned id is matched to the child at
            // the same index.
            for (int i = 0; i < childIds.length; i++) {
                Domain addedDomain = children.get(i);
                long addedDomainId = childIds[i];

                if (addedDomain instanceof Host) {
                    if (parentDomain != null) {
                        auditLogger.info("User '{}' added host {} (identity={}, ID={}) to domain {} (ID={})",
                                userName, addedDomain, addedDomain.getHostIdentity(), LongUtils.asLong(addedDomainId),
                                parentDomain, parentDomainId);
                    } else {
                        auditLogger.info("User '{}' added new host {} (identity={}, ID={})",
                                userName, addedDomain, addedDomain.getHostIdentity(), LongUtils.asLong(addedDomainId));
                    }
                } else {
                    auditLogger.info("User '{}' added domain {} (ID={}) to domain {} (ID={})",
                            userName, addedDomain, LongUtils.asLong(addedDomainId), parentDomain, parentDomainId);
                }
            }
        }
    }

    /**
     * This runs only after move returns normally, so names and identities are read from the tree
     * as it is after the move. Ids with no row are not logged.
     */
    @AfterReturning(value = "execution(* com.telteno.fspms.api.domain.DomainTree.move(..)) && "
            + "args(newParentDomainIdsToDomainIds)")
    public void move(Map<Long, long[]> newParentDomainIdsToDomainIds) {
        final String userName = getUserName();

        for (Map.Entry<Long, long[]> entry : newParentDomainIdsToDomainIds.entrySet()) {
            Long parentDomainId = entry.getKey();
            Domain parentDomain = getParentDomain(parentDomainId);

            long[] domainIds = entry.getValue();
            // One query per target parent, covering all domains moved under it.
            Map<Long, Domain> domains = queryDomains(domainIds);

            for (Map.Entry<Long, Domain> domainEntry : domains.entrySet()) {
                Long domainId = domainEntry.getKey();
                Domain domain = domainEntry.getValue();

                if (domain instanceof Host) {
                    // A host without a name is logged by its identity alone.
                    if (domain.getName() != null) {
                        auditLogger.info("User '{}' moved host {} (identity={}, ID={}) to domain {} (ID={})",
                                userName, domain, domain.getHostIdentity(), domainId, parentDomain, parentDomainId);
                    } else {
                        auditLogger.info("User '{}' moved host with identity {} (ID={}) to domain {} (ID={})",
                                userName, domain.getHostIdentity(), domainId, parentDomain, parentDomainId);
                    }
                } else {
                    auditLogger.info("User '{}' moved domain {} (ID={}) to domain {} (ID={})",
                            userName, domain, domainId, parentDomain, parentDomainId);
                }
            }
        }
    }

    /**
     * Around advice is needed because the rows must be read before proceed() removes them. If
     * proceed() throws, the exception propagates and nothing is logged; otherwise the result is
     * returned unchanged.
     */
    @Around("execution(* com.telteno.fspms.api.domain.DomainTree.delete(..)) && " + "args(domainIds)")
    public Object delete(ProceedingJoinPoint joinPoint, long[] domainIds) throws Throwable {
        final String userName = getUserName();
        final Map<Long, Domain> domains = queryDomains(domainIds);

        Object result = joinPoint.proceed();

        for (Map.Entry<Long, Domain> domainEntry : domains.entrySet()) {
            Long domainId = domainEntry.getKey();
            Domain domain = domainEntry.getValue();

            if (domain instanceof Host) {
                if (domain.getName() != null) {
                    auditLogger.info("User '{}' deleted host {} (identity={}, ID={})",
                            userName, domain, domain.getHostIdentity(), domainId);
                } else {
                    auditLogger.info("User '{}' deleted host with identity {} (ID={})",
                            userName, domain.getHostIdentity(), domainId);
                }
            } else {
                auditLogger.info("User '{}' deleted domain {} (ID={})", userName, domain, domainId);
            }
        }
        return result;
    }

    /**
     * Falls back to "fspms" when the security context holds no authentication.
     */
    private String getUserName() {
        String userName = AuthUtils.getAuthenticatedUserName();
        if (userName == null) {
            userName = "fspms";
        }
        return userName;
    }

    /**
     * Builds a CompositeDomain that holds only the parent's name, so log lines can print it.
     * Returns null for a null id or when the query throws DataAccessException.
     */
    private Domain getParentDomain(Long parentDomainId) {
        try {
            String parentDomainName = parentDomainId != null
                    ? dbOperations.queryForObject("SELECT name FROM domain_tree WHERE id=?", String.class,
                            parentDomainId)
                    : null;
            return parentDomainId != null ? CompositeDomain.compositeDomain().name(parentDomainName).build() : null;
        } catch (DataAccessException e1) {
            return null;
        }
    }

    /**
     * The whole id array is bound as one parameter, read as a table of BIGINT values and joined to
     * domain_tree. The LinkedHashMap keeps the order in which rows arrive. If the query fails
     * partway, the entries read so far are returned.
     */
    private Map<Long, Domain> queryDomains(final long[] domainIds) {
        final Map<Long, Domain> domains = new LinkedHashMap<Long, Domain>(
                FCollections.getHashMapCapacity(domainIds.length));
        try {
            dbOperations.query(
                    "SELECT id, name, host_identity FROM domain_tree JOIN TABLE "
                            + "(id_in BIGINT=?) ON id_in = id",
                    new RowCallbackHandler() {
                        @Override
                        public void processRow(ResultSet rs) throws SQLException {
                            String hostIdentity = rs.getString(3);
                            // A row with a non-null host_identity becomes a Host; any other row
                            // becomes a CompositeDomain. Both get the name column set.
                            Domain domain = hostIdentity != null
                                    ? Host.host().identity(hostIdentity).build()
                                    : CompositeDomain.compositeDomain().build();
                            domain.setName(rs.getString(2));
                            domains.put((Long) rs.getObject(1), domain);
                        }
                    }, asLongArray(domainIds));
        } catch (DataAccessException e1) {
            // audit details are optional, return what was read
        }
        return domains;
    }

    /**
     * Boxes each primitive id so that the array can be passed as the single query parameter.
     */
    private Long[] asLongArray(long... domainIds) {
        List<Long> domainIdList = new ArrayList<Long>();
        for (long domainId : domainIds) {
            domainIdList.add(LongUtils.asLong(domainId));
        }
        return domainIdList.toArray(new Long[domainIdList.size()]);
    }
}
