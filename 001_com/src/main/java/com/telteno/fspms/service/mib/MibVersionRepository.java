/*
 * Works out which MIB version applies to each product OID, either for a whole domain subtree or
 * for a set of hosts, by joining the mib_versions table with domain_tree. getTreeMibVersions
 * returns the latest known versions from the Mibs supplier whenever some host or sub-domain in the
 * subtree has nothing to contribute. Otherwise it caps each stored version at that latest value.
 * Both read paths turn numeric product_oid_id values into OID strings through the dictionary taken
 * from OidRepository at construction.
 */
package com.telteno.fspms.service.mib;

import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.collections4.BidiMap;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class MibVersionRepository {
    private final DbOperations dbOperations;
    private final TreeRepository treeRepository;
    private final BidiMap<Integer, String> oidDictionary;
    private final Supplier<Mibs> mibsSupplier;
    private final NamedParameterQuerySplitter querySplitter;

    public MibVersionRepository(DbOperations dbOperations, TreeRepository treeRepository, OidRepository oidRepository, Supplier<Mibs> mibsSupplier) {
        this.dbOperations = dbOperations;
        this.treeRepository = treeRepository;
        oidDictionary = oidRepository.getOidDictionary();
        this.mibsSupplier = mibsSupplier;
        querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);
    }

    public Map<String, Integer> getTreeMibVersions(long domainId) {
        // The supplier is read on every call, so each request sees whichever Mibs instance it
        // currently provides.
        Mibs mibs = mibsSupplier.get();
        String parentNodePath = treeRepository.getNodePath(domainId);
        Map<String, Integer> latestMibVersions = mibs.getLatestMibVersions();

        // The prefix match includes the domain itself when it is a host. A single host under the
        // path with no mib_versions row at all forces the latest versions for every product.
        if (hostsWithoutMibVersionsFound(parentNodePath)) {
            return latestMibVersions;
        }

        String sql;
        Object param;

        // A host's own rows are used as they are, with no aggregation across nodes.
        if (dbOperations.queryIsHost(domainId)) {
            sql = "SELECT product_oid_id, version AS max_mib_version FROM mib_versions WHERE domain_id = ?";
            param = domainId;
        } else {
            // The '_%' pattern needs at least one more character, so only strict descendants of
            // type DOM are checked. Any of them without a direct HOST child sends the latest
            // versions back.
            if (emptySubDomainsFound(parentNodePath)) {
                return latestMibVersions;
            }
            // For each product, takes the highest version that any node under the path reports.
            sql = "SELECT product_oid_id, MAX(version) AS max_mib_version FROM domain_tree AS children " +
                    "JOIN mib_versions ON domain_id = children.id WHERE children.node_path LIKE CONCAT(?, '%') GROUP BY product_oid_id";
            param = parentNodePath;
        }

        Map<String, Integer> result = Maps.newHashMapWithExpectedSize(latestMibVersions.size());
        try {
            // Reconcile min of available versions and found max version
            dbOperations.query(sql, (RowCallbackHandler) rs -> {
                Integer productOidId = (Integer) rs.getObject(1);
                String productOid = oidDictionary.get(productOidId);
                // Example: latest is {P:5} and hosts under the domain report P as 3 and 7. MAX
                // gives 7, and min(7, 5) stores 5. A single host reporting 3 would store 3.
                int mibVersion = Math.min(rs.getInt(2), latestMibVersions.get(productOid));
                result.put(productOid, mibVersion);
            }, param);
        } catch (EmptyResultDataAccessException e) {
            return latestMibVersions;
        }

        // A product appears in result only if some row reported it. With no rows at all, the
        // latest map is returned instead of an empty one.
        if (result.isEmpty()) {
            return latestMibVersions;
        }

        return result;
    }

    public Map<Long, Map<String, Integer>> getMibVersions(Set<Long> hostIds) {
        String sql =
                "SELECT hosts.id, product_oid_id, version AS mib_version " +
                        "FROM domain_tree AS hosts " +
                        "JOIN mib_versions ON domain_id = hosts.id " +
                        "WHERE hosts.id IN (:host_ids) AND hosts.node_type = 'HOST' " +
                        "ORDER BY hosts.id, product_oid_id ";

        // Host ids that are not HOST nodes, or that have no mib_versions rows, are absent from
        // this map rather than mapped to an empty one.
        Map<Long, Map<String, Integer>> hostIdsToMibVersions = new HashMap<>();

        querySplitter.query(sql, "host_ids", hostIds,
                rs -> {
                    Map<String, Integer> hostMibVersions = hostIdsToMibVersions.computeIfAbsent(rs.getLong(1), id -> new HashMap<>());
                    String productOid = oidDictionary.get(rs.getInt(2));
                    hostMibVersions.put(productOid, rs.getInt(3));
                });

        return hostIdsToMibVersions;
    }

    private boolean emptySubDomainsFound(String parentNodePath) {
        return dbOperations.queryForObject("SELECT EXISTS (" +
                "SELECT 1 " +
                "FROM domain_tree AS domains " +
                "LEFT JOIN domain_tree AS hosts ON hosts.node_type = 'HOST' AND domains.id = hosts.parent_id " +
                "WHERE domains.node_path LIKE CONCAT(?, '_%') AND domains.node_type = 'DOM' AND hosts.id IS NULL)", Boolean.class, parentNodePath);
    }

    private boolean hostsWithoutMibVersionsFound(String parentNodePath) {
        return dbOperations.queryForObject("SELECT EXISTS (" +
                "SELECT 1 " +
                " FROM domain_tree AS hosts " +
                "LEFT JOIN mib_versions ON hosts.id = domain_id " +
                "WHERE hosts.node_path LIKE CONCAT(?, '%') AND hosts.node_type = 'HOST' AND product_oid_id IS NULL)", Boolean.class, parentNodePath);
    }
}
