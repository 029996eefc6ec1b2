/*
 * Checks that the authenticated user may act on given domains, or on records that belong to
 * domains, and throws AccessDeniedException otherwise. Every check passes at once for users with
 * root-domain access. Record-based checks look up the owning domain ids through the query splitter
 * and pass them to userOwnsDomains(Set). That method allows a domain when its tree path starts
 * with the path of the user's own domain. All methods run in a read-only transaction.
 */
package com.telteno.fspms.security;

import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional(readOnly = true)
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SecurityValidator {
    private final DbOperations dbOperations;
    private final TreeRepository treeRepository;
    private final NamedParameterQuerySplitter querySplitter;

    public SecurityValidator(DbOperations dbOperations, TreeRepository treeRepository) {
        this.dbOperations = dbOperations;
        this.treeRepository = treeRepository;
        // The splitter gets a method reference, so the JDBC operations are fetched from
        // dbOperations when a query runs.
        this.querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);
    }

    public void userOwnsRootDomain() {
        if (!AuthUtils.authenticatedUserHasRootDomainAccess()) {
            throw new AccessDeniedException("Access to root domain required");
        }
    }

    public void userOwnsDomains(long... domainIds) {
        userOwnsDomains(FCollections.asSet(domainIds));
    }

    public void userOwnsDomains(Set<Long> domainIds) {
        // A null or empty set means nothing to check, so it passes without a database lookup.
        if (AuthUtils.authenticatedUserHasRootDomainAccess() || domainIds == null || domainIds.isEmpty()) {
            return;
        }

        Long authUserDomainId = AuthUtils.getAuthenticatedUserDomainId(dbOperations);

        // The caller's set is copied before the user's own domain is added, so one getNodePaths
        // call returns both paths; null is removed in case the user has no domain id.
        Set<Long> domains = FCollections.modifiableSetCopy(domainIds);
        domains.add(authUserDomainId);
        domains.remove(null);

        Map<Long, String> domainPaths = treeRepository.getNodePaths(domains, false);
        String authUserDomainPath = domainPaths.get(authUserDomainId);
        for (Long domainId : domainIds) {
            String domainPath = domainPaths.get(domainId);
            // Ids with no path are skipped. With paths like "/1/5" for the user and "/1/5/9" for
            // the domain the check passes, while "/1/6" fails.
            if (domainPath != null && !domainPath.startsWith(authUserDomainPath)) {
                throw new AccessDeniedException("Access to domain " + domainId + " is denied for user " +
                        AuthUtils.getAuthenticatedUserName());
            }
        }
    }

    /**
     * Only single domains are accepted; one with a parent or children fails checkParam. Null
     * entries are skipped.
     */
    public void userOwnsDomains(Collection<? extends Domain> domains) {
        if (domains == null || domains.isEmpty()) {
            return;
        }

        Set<Long> domainsIds = new HashSet<>(domains.size());
        for (Domain domain : domains) {
            if (domain != null) {
                AssertUtils.checkParam(
                        domain.getParent() == null,
                        "Sub-trees as parameters are not supported"
                );
                AssertUtils.checkParam(
                        domain.getChildCount() == 0,
                        "Sub-trees as parameters are not supported"
                );
                domainsIds.add(domain.getId());
            }
        }

        userOwnsDomains(domainsIds);
    }

    /**
     * An unknown username yields no row and returns without error, so nothing is denied.
     */
    public void userOwnsUserWithUsername(String userName) {
        long userDomainId;
        try {
            userDomainId = dbOperations.queryForObject(
                    "SELECT domain_id FROM users WHERE username = ?",
                    Long.class,
                    userName
            );
        } catch (EmptyResultDataAccessException ignored) {
            return;
        }

        userOwnsDomains(userDomainId);
    }

    public void userOwnsAlerts(long... alertIds) {
        if (!AuthUtils.authenticatedUserHasRootDomainAccess()) {
            final Set<Long> result = new HashSet<>();

            // Ids with no matching alert produce no rows and so add nothing to the set that is
            // checked.
            querySplitter.query(
                    "SELECT domain_id FROM alerts WHERE id IN (:ids) ",
                    "ids",
                    FCollections.normalizeNullOrEmptyToNull(FCollections.asSet(alertIds)),
                    rs -> result.add((Long) rs.getObject(1))
            );

            userOwnsDomains(result);
        }
    }

    public void userOwnsReports(long... reportIds) {
        if (!AuthUtils.authenticatedUserHasRootDomainAccess()) {
            final Set<Long> result = new HashSet<>();

            querySplitter.query(
                    "SELECT domain_id FROM reports WHERE id IN (:ids) ",
                    "ids",
                    FCollections.normalizeNullOrEmptyToNull(FCollections.asSet(reportIds)),
                    rs -> result.add((Long) rs.getObject(1))
            );

            userOwnsDomains(result);
        }
    }

    public void userOwnsInstallationOperation(long... operationIds) {
        if (!AuthUtils.authenticatedUserHasRootDomainAccess()) {
            final Set<Long> result = new HashSet<>();

            querySplitter.query(
                    "SELECT ptr.domain_id FROM installation_operations AS io JOIN policy_table_rows AS ptr ON " +
                            "ptr.id = io.policy_table_row_id WHERE io.id IN (:ids)",
                    "ids",
                    FCollections.normalizeNullOrEmptyToNull(FCollections.asSet(operationIds)),
                    rs -> result.add((Long) rs.getObject(1))
            );

            userOwnsDomains(result);
        }
    }

    /**
     * Unlike the other record checks, rs.getLong turns a SQL NULL domain_id into 0 rather than
     * null.
     */
    public void userOwnsScheduledReport(long... scheduledReportId) {
        if (!AuthUtils.authenticatedUserHasRootDomainAccess()) {
            final Set<Long> result = new HashSet<>();

            querySplitter.query(
                    "SELECT domain_id FROM scheduled_reporting_configs WHERE id IN (:ids) ",
                    "ids",
                    FCollections.normalizeNullOrEmptyToNull(FCollections.asSet(scheduledReportId)),
                    rs -> result.add(rs.getLong(1))
            );

            userOwnsDomains(result);
        }
    }
}
