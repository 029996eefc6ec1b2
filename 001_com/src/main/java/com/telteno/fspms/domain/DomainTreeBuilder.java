/*
 * Links domains into a parent/child tree while rows are read. A cursor, currentParentDomain,
 * points at the most recent composite domain. For each finished domain the cursor is walked up
 * toward the root until it reaches the parent id taken from the node path. Parents are therefore
 * found only on the chain from the last composite up to the root, so each subtree's rows must
 * follow its root domain. Children are sorted when the cursor leaves a composite, and
 * getDomainTree returns the first composite seen.
 */
package com.telteno.fspms.domain;

import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

final class DomainTreeBuilder extends DomainBuilder {
    private final Map<Integer, String> idToOidMap;

    private Domain rootDomain = null;
    private Domain currentParentDomain = null;
    /**
     * -1 means the node path yields no parent id; in that case the cursor is left where it is.
     */
    private long currentDomainParentDomainId = -1L;

    DomainTreeBuilder(Map<Integer, String> idToOidMap) {
        this.idToOidMap = idToOidMap;
    }

    @Override
    protected void processNodePath(String nodePath) {
        currentDomainParentDomainId = DomainTreeImplUtils.getParentDomainIdFromNodePath(nodePath);
    }

    @Override
    protected void processStatusInfo(ResultSet resultSet) throws SQLException {
        // Read status property fields
        Integer oidId = (Integer) resultSet.getObject("oid_id");
        String value = resultSet.getString("value");

        // A NULL oid_id marks a row that carries no status value; getObject keeps it distinct from
        // 0.
        if (oidId != null) {
            String oid = idToOidMap.get(oidId);
            currentDomain.setStatusInfo(oid, value);
        }
    }

    @Override
    protected void addCurrentDomain() {
        // Post-process current domain: add current domain to current parent domain
        // and find new current parent domain if needed.

        correctCurrentParentIfNeeded();

        currentDomain.setParent(currentParentDomain);

        if (currentDomain instanceof CompositeDomain) {
            // Only composites can have children, so only they become the cursor for the domains
            // that follow.
            currentParentDomain = currentDomain;

            if (rootDomain == null) {
                rootDomain = currentDomain;
            }
        }
    }

    private void correctCurrentParentIfNeeded() {
        if (currentDomainParentDomainId == -1) {
            return;
        }

        // Example: with the cursor on domain 7, whose parent is 3, a domain whose parent id is 3
        // sorts 7's children and moves the cursor to 3. If the id is never met, the loop ends at
        // null and the domain gets a null parent.
        while (currentParentDomain != null && currentParentDomain.getId() != currentDomainParentDomainId) {
            currentParentDomain.sortChildren();
            currentParentDomain = currentParentDomain.getParent();
        }
    }

    /**
     * Flushes the last domain, then sorts every composite still on the cursor chain up to the
     * root.
     */
    Domain getDomainTree() {
        addCurrentDomain();

        sortLastDomains();

        return rootDomain;
    }

    private void sortLastDomains() {
        while (currentParentDomain != null) {
            currentParentDomain.sortChildren();
            currentParentDomain = currentParentDomain.getParent();
        }
    }
}
