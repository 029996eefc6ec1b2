/*
 * Resolves a host request's list of identities to a row of the domain_tree table. The identity
 * list is first reordered so the chosen default identity comes first. Each identity is then tried
 * in turn against the database, and the first match wins. A match yields the domain id and, when
 * the row has a parent_path, the parent domain id taken from the last segment of that path.
 * Subclasses share the DbOperations given at construction.
 */
package com.telteno.fspms.hostmodule;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.db.DbOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;

public abstract class AbstractHostPackageRequestHandler {

    protected final DbOperations dbOperations;

    protected AbstractHostPackageRequestHandler(DbOperations dbOperations) {
        AssertUtils.checkParamIsNotNull(dbOperations);
        this.dbOperations = dbOperations;
    }

    protected String getDefaultIdentity(HostPackageRequest request) throws BadRequestException {
        AssertUtils.checkParamIsNotNull(request);
        final List<String> requestIdentities = request.getRequestIdentities();
        // An empty list is reported as BadRequestException rather than failing an assertion, so
        // callers can treat it as a client error.
        if (requestIdentities.size() == 0) {
            throw new BadRequestException("No identities specified");
        }
        AssertUtils.checkContainsNoNulls(requestIdentities);

        // Search for identities that look like 'uid' values; such an identity is considered
        // to be the default one, otherwise the first identity is used
        for (int i = requestIdentities.size(); --i >= 0;) {
            String identity = requestIdentities.get(i);
            if (Host.looksLikeUid(identity)) {
                return identity;
            }
        }

        return requestIdentities.get(0);
    }

    protected final Long findExistingDomainIdByIdentities(HostPackageRequest request)
            throws NotFoundException, BadRequestException {
        Long domainId = findDomainIdByIdentities(request);
        if (domainId != null) {
            return domainId;
        }

        throw new NotFoundException();
    }

    protected final Long findDomainIdByIdentities(HostPackageRequest request)
            throws BadRequestException {
        Map<Long, Long> domainAndParentIds = findDomainAndParentIdsByIdentities(request);

        if (domainAndParentIds != null) {
            // The map comes from Collections.singletonMap and holds exactly one entry, so its only
            // key is the domain id.
            return domainAndParentIds.keySet().iterator().next();
        }

        return null;
    }

    protected final Map<Long, Long> findDomainAndParentIdsByIdentities(HostPackageRequest request)
            throws BadRequestException {

        for (String hostIdentity : getHostIdentitiesForMatchingInPriorityOrder(request)) {
            Map<Long, Long> domainAndParentIds =
                    queryDomainAndParentIdByIdentity(hostIdentity, request.isHostMustHaveParent());

            if (domainAndParentIds != null) {
                return domainAndParentIds;
            }
        }

        return null;
    }

    protected List<String> getHostIdentitiesForMatchingInPriorityOrder(HostPackageRequest request)
            throws BadRequestException {
        final String defaultIdentity = getDefaultIdentity(request);
        List<String> prioritizedHostIdentities = new ArrayList<String>(request.getRequestIdentities());
        prioritizedHostIdentities.remove(defaultIdentity);
        // The default identity is moved to the front and the rest keep their order: [x, u, y] with
        // default u becomes [u, x, y]. remove drops only the first equal element, so a duplicate
        // further on stays in place.
        prioritizedHostIdentities.add(0, defaultIdentity);
        return prioritizedHostIdentities;
    }

    private Map<Long, Long> queryDomainAndParentIdByIdentity(String hostIdentity,
            boolean hostMustHaveParent) {
        try {
            // When hostMustHaveParent is set, rows without a parent_path are excluded. No matching
            // row raises EmptyResultDataAccessException, which becomes null so the caller moves on
            // to the next identity.
            Map<String, Object> result = dbOperations.queryForMap(
                    "SELECT id, parent_path FROM domain_tree WHERE host_identity=?" +
                    (hostMustHaveParent ? " AND parent_path IS NOT NULL" : ""),
                    new Object[] { hostIdentity });
            Long domainId = (Long)result.get("id");

            String parentPath = (String)result.get("parent_path");

            // The parent id is null when the row has no parent_path, so callers must accept a null
            // value in the map.
            return Collections.singletonMap(domainId, getParentDomainId(parentPath));
        }
        catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    private Long getParentDomainId(String parentPath) {
        if (parentPath == null) {
            return null;
        }

        // The last path segment is the parent id: '/3/7' splits into ['', '3', '7'] and yields 7,
        // while '/' splits into an empty array and yields null.
        final String[] parentPathComponents = parentPath.split("/");
        if (parentPathComponents.length == 0) {
            return null;
        }

        return LongUtils.asLong((Long.parseLong(parentPathComponents[parentPathComponents.length - 1])));
    }
}
