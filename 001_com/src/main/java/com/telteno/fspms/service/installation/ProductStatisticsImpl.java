/*
 * Counts installed product versions and finds the domains holding a given product, for a set of
 * requested domain ids. The domain tree repository turns the ids into two lists. The first is
 * plain ids, matched against product_versions.domain_id through the query splitter. The second is
 * node path prefixes, each queried on its own through a join with domain_tree. Every query of one
 * call feeds the same row callback, which writes into a single map or set created for that call,
 * so all results end up merged. The OID dictionary translates between the numeric product_oid_id
 * stored in the tables and product OID strings.
 */
package com.telteno.fspms.service.installation;

import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.installation.ProductStatistics;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.oid.OidRepository;
import com.google.common.collect.ImmutableMap;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("productStatistics")
@Transactional
public class ProductStatisticsImpl implements ProductStatistics {

    private final DbOperations dbOperations;
    private final NamedParameterQuerySplitter querySplitter;
    private final DomainTreeRepository domainTreeRepository;
    private final BidiMap<Integer, String> oidDictionary;

    public ProductStatisticsImpl(DbOperations dbOperations, DomainTreeRepository domainTreeRepository,
            OidRepository oidRepository) {
        this.dbOperations = dbOperations;
        // The splitter gets the named-parameter JDBC operations through this method reference and
        // runs the given SQL against the id list bound to the named parameter.
        this.querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);
        this.domainTreeRepository = domainTreeRepository;
        // The dictionary is read once here; get maps an id to its OID string and getKey maps an
        // OID string back to its id.
        this.oidDictionary = oidRepository.getOidDictionary();
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Product, Map<String, Integer>> getInstalledProducts(boolean onlyProtectingHosts, long... domainIds) {
        // Only products with at least one accepted row get an entry, and iteration follows the
        // Product enum order.
        Map<Product, Map<String, Integer>> productItems = new EnumMap<>(Product.class);
        getInstalledProducts(getDefaultRowCallbackHandler(onlyProtectingHosts, productItems), domainIds);
        return productItems;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Product, Map<String, Integer>> getInstalledProductsWithProxy(boolean onlyProtectingHosts,
            long... domainIds) {
        Map<Product, Map<String, Integer>> productItems = new EnumMap<>(Product.class);
        getInstalledProducts(getRowCallbackWithProxyHandler(onlyProtectingHosts, productItems), domainIds);
        return productItems;
    }

    private void getInstalledProducts(RowCallbackHandler installedProductsCollector, long... domainIds) {
        // A null varargs array fails here with NullPointerException; an empty array passes
        // through.
        Objects.requireNonNull(domainIds);
        Pair<List<Long>, List<String>> hostIdsAndDomainsNodePaths = domainTreeRepository
                .getHostIdsAndDomainsNodePathsWithoutIntersections(domainIds);
        List<Long> hostIds = hostIdsAndDomainsNodePaths.getLeft();
        List<String> domainNodePaths = hostIdsAndDomainsNodePaths.getRight();
        // Each row is one product id and version pair with the number of matching product_versions
        // rows.
        querySplitter.query("SELECT product_oid_id, version, COUNT(1) AS installation_count FROM product_versions"
                + " WHERE domain_id IN (:hostIds) GROUP BY product_oid_id, version", "hostIds", hostIds,
                installedProductsCollector);
        // One query per node path; CONCAT(?, '%') matches every domain_tree row whose node_path
        // starts with that path.
        domainNodePaths.forEach(nodePath -> dbOperations.query("SELECT product_oid_id, version, COUNT(1) AS"
                + " installation_count FROM domain_tree AS host JOIN product_versions ON host.id ="
                + " product_versions.domain_id WHERE node_path LIKE CONCAT(?, '%') GROUP BY product_oid_id, version",
                installedProductsCollector, nodePath));
    }

    private RowCallbackHandler getDefaultRowCallbackHandler(boolean onlyProtectingHosts,
            Map<Product, Map<String, Integer>> productItems) {
        return getRowCallbackHandler(onlyProtectingHosts, productItems, false);
    }

    private RowCallbackHandler getRowCallbackWithProxyHandler(boolean onlyProtectingHosts,
            Map<Product, Map<String, Integer>> productItems) {
        return getRowCallbackHandler(onlyProtectingHosts, productItems, true);
    }

    private RowCallbackHandler getRowCallbackHandler(boolean onlyProtectingHosts,
            Map<Product, Map<String, Integer>> productItems, boolean withProxy) {
        // The counts of a product and version seen in several queries (host id batches and
        // subtrees) are added up.
        return rs -> {
            Integer productOidId = (Integer) rs.getObject(1);
            // The stored numeric id goes through the dictionary to an OID string and then to a
            // Product.
            Product product = Product.getProductByOid(oidDictionary.get(productOidId));
            // && binds tighter than ||, so the proxy case is one term: with onlyProtectingHosts
            // true, a POLICY_MANAGER_PROXY row is kept only when withProxy is true.
            if (!onlyProtectingHosts || product.protectsHosts()
                    || withProxy && product == Product.POLICY_MANAGER_PROXY) {
                String version = rs.getString(2);
                int installationCount = rs.getInt(3);
                // Example: a host batch gives 3 for version "14.00" and a subtree gives 2 for the
                // same product and version, leaving 5 in the inner map.
                productItems.computeIfAbsent(product, p -> new HashMap<>()).merge(version, installationCount, Integer::sum);
            }
        };
    }

    /**
     * Not marked readOnly, so the class-level transactional setting applies; the id list and path
     * prefixes are resolved as in the private getInstalledProducts.
     */
    @Override
    public Set<Long> getDomainsForProduct(Product product, long... domainIds) {
        Pair<List<Long>, List<String>> hostIdsAndDomainsNodePaths = domainTreeRepository
                .getHostIdsAndDomainsNodePathsWithoutIntersections(domainIds);
        List<Long> hostIds = hostIdsAndDomainsNodePaths.getLeft();
        List<String> domainNodePaths = hostIdsAndDomainsNodePaths.getRight();
        // A set, so a domain reached both through the id list and a path prefix, or holding
        // several rows, is counted once.
        Set<Long> domains = new HashSet<>();
        RowCallbackHandler collector = resultSet -> domains.add(resultSet.getLong(1));
        // Reverse lookup from the product OID string to the numeric id stored in product_versions.
        Integer oid_id = oidDictionary.getKey(product.getProductOid());
        // The extra map binds :oid next to the split hostIds parameter.
        querySplitter.query("SELECT domain_id FROM product_versions WHERE domain_id IN (:hostIds) AND product_oid_id"
                + " = :oid", "hostIds", hostIds, ImmutableMap.of("oid", oid_id), collector);
        domainNodePaths.forEach(nodePath -> dbOperations.query("SELECT domain_id FROM domain_tree AS host JOIN"
                + " product_versions ON host.id = product_versions.domain_id WHERE node_path LIKE CONCAT(?, '%') AND"
                + " product_oid_id = ?", collector, nodePath, oid_id));

        // The returned HashSet is empty when no domain matches.
        return domains;
    }
}
