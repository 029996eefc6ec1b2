/*
 * Counts installed product versions across domain subtrees and returns them grouped by product and
 * then by version. After construction, registerOids must run so that the two version OIDs used to
 * exclude Exchange anti-virus rows can be resolved to ids. getInstalledProducts opens a
 * transaction, resolves the requested domains to node paths and turns those into prefix matches
 * inside one grouped SQL query. Each result row with a valid version becomes one count in a nested
 * map.
 */
package com.telteno.fspms.installation;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.installation.ProductStatistics;
import com.telteno.fspms.api.installation.VersionDefinition;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.OidDictionary;
import com.telteno.fspms.db.OidUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class ProductStatisticsImpl implements ProductStatistics {

    private static final String QUERY_PRODUCT_STATISTICS = "SELECT oid_dictionary.oid as version_oid, oid_dictionary.id as version_oid_id, status.value as version, count(*) as installation_count" //
            + "   FROM status JOIN domain_tree ON domain_tree.id = status.domain_id" //
            + " AND (@node_paths@) AND " //
            + "                                (oid_id <> :av4ex_oid_id OR NOT EXISTS (SELECT s.domain_id FROM status s WHERE s.domain_id = status.domain_id AND s.oid_id = :ess_oid_id AND is_valid_fsc_version (s.value))) " //
            + "             JOIN oid_dictionary ON oid_dictionary.id = status.oid_id " //
            + "  WHERE status.oid_id IN (:product_oid_ids) " //
            + "  GROUP BY version_oid, version_oid_id, version";

    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    private final DbOperations dbOperations;
    private final OidDictionary oidDictionary;

    @Inject
    public ProductStatisticsImpl(DbOperations dbOperations, OidDictionary oidDictionary) {
        this.dbOperations = dbOperations;
        this.oidDictionary = oidDictionary;
    }

    /**
     * Runs once the bean is built and registers both version OIDs, so that mapOidToId can return
     * ids for them when a query is built.
     */
    @PostConstruct
    public void registerOids() {
        oidDictionary.registerNewOids(Arrays.asList( //
            Product.ANTI_VIRUS_FOR_MS_EXCHANGE.getVersionOid().getFullCode(), //
            Product.EMAIL_AND_SERVER_SECURITY.getVersionOid().getFullCode() //
            ));
    }

    /**
     * Rejects a null domains array, then runs the lookup inside a transaction wrapped by
     * LoggingTransactionCallback with the description "getting product statistics".
     */
    @Override
    public Map<Product, Map<VersionDefinition, Integer>> getInstalledProducts(final boolean includeOnlyProductsProtectingHosts, final long... domains) {
        AssertUtils.checkParamIsNotNull(domains);
        return dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Map<Product, Map<VersionDefinition, Integer>>>(logger, "getting product statistics",
                    new TransactionCallback<Map<Product, Map<VersionDefinition, Integer>>>() {
                        @Override
                        public Map<Product, Map<VersionDefinition, Integer>> doInTransaction(final TransactionStatus status) {
                            return getInstalledProductsUnderTransaction(includeOnlyProductsProtectingHosts, domains);
                        }
                    }));
    }

    private Map<Product, Map<VersionDefinition, Integer>> getInstalledProductsUnderTransaction(final boolean includeOnlyProductsProtectingHosts, final long[] domains) {
        // Boxes the ids into a set, so an id passed twice is looked up only once.
        final Set<Long> domainIds = new HashSet<>();
        for (final long domainId : domains) {
            domainIds.add(LongUtils.asLong(domainId));
        }
        final Map<Long, String> domainsToNodePaths = dbOperations.getDomainNodePaths(domainIds, true);
        final StringBuilder pathMatchBuilder = new StringBuilder();
        // If no node paths come back, the builder stays empty and the query is not run.
        for (final String nodePath : domainsToNodePaths.values()) {
            if (0 < pathMatchBuilder.length()) {
                pathMatchBuilder.append(" OR ");
            }
            // Each path becomes a prefix match, so descendants of a domain are counted too; for
            // the paths A and B the builder holds "node_path LIKE 'A%' OR node_path LIKE 'B%'".
            pathMatchBuilder.append("node_path LIKE '").append(nodePath).append("%'");
        }
        if (0 == pathMatchBuilder.length()) {
            return new HashMap<>();
        }

        // exclude AV4MSE from domains protected for ESS
        final Integer av4mseVersionOidId = oidDictionary.mapOidToId(Product.ANTI_VIRUS_FOR_MS_EXCHANGE.getVersionOid().getFullCode());
        final Integer essVersionOidId = oidDictionary.mapOidToId(Product.EMAIL_AND_SERVER_SECURITY.getVersionOid().getFullCode());
        // Filled by the row handler below, keyed first by product and then by version; it is
        // returned as built.
        final Map<Product, Map<VersionDefinition, Integer>> productItems = new HashMap<>();
        // The flag selects which product OIDs go into :product_oid_ids, and the two ids looked up
        // above drive the AV4MSE exclusion.
        dbOperations.getNamedParameterJdbcOperations().query(QUERY_PRODUCT_STATISTICS.replace("@node_paths@", pathMatchBuilder.toString()),
                FCollections.asMap(FCollections.entry("product_oid_ids", OidUtils.getOidIds(oidDictionary, OidUtils.getProductOids(includeOnlyProductsProtectingHosts))), //
                        FCollections.entry("av4ex_oid_id", av4mseVersionOidId), //
                        FCollections.entry("ess_oid_id", essVersionOidId)), //
                new RowCallbackHandler() {
                    @Override
                    public void processRow(final ResultSet rs) throws SQLException {
                        final String productVersion = rs.getString("version");
                        // Rows whose version string fails FscVersion validation are skipped, so
                        // they never add a product or a count.
                        if (FscVersion.isValidFscVersion(productVersion)) {
                            final Product product = Product.getProductByVersionOid(rs.getString("version_oid"));
                            // A product's inner map is created on its first valid row and reused
                            // for later versions of it.
                            Map<VersionDefinition, Integer> productItem = productItems.get(product);
                            if (null == productItem) {
                                productItem = new HashMap<>();
                                productItems.put(product, productItem);
                            }
                            final int versionOidId = rs.getInt("version_oid_id");
                            final Integer installationsCount = IntegerUtils.asInteger(rs.getInt("installation_count"));
                            // GROUP BY yields one row per OID, id and version, so each key
                            // normally receives a single count from installation_count.
                            productItem.put(new VersionDefinition(versionOidId, productVersion), installationsCount);
                        }
                    }
                });
        return productItems;
    }

}
