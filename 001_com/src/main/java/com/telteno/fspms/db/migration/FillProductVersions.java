/*
 * Fills product_versions from existing status values. queryOids maps, for each listed product OID,
 * the oid_dictionary id of its version OID (the product OID plus ".2.1") to the product OID's own
 * id. insertProductVersions then reads status rows for those version ids. For each value that
 * passes the checks, it batch-inserts the domain, the product id and the version.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.init.JdbcRunnable;
import com.telteno.commons.java.util.version.FscVersion;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class FillProductVersions implements JdbcRunnable {

    /**
     * Versions longer than this are skipped, so a valid 7-character version is not inserted.
     */
    private static final int PRODUCT_VERSION_COLUMN_LENGTH = 6;

    private static final List<String> productOids = Arrays.asList(
            "1.3.6.1.4.1.2213.27",
            "1.3.6.1.4.1.2213.73",
            "1.3.6.1.4.1.2213.56",
            "1.3.6.1.4.1.2213.24",
            "1.3.6.1.4.1.2213.45",
            "1.3.6.1.4.1.2213.46",
            "1.3.6.1.4.1.2213.68",
            "1.3.6.1.4.1.2213.78",
            "1.3.6.1.4.1.2213.67",
            "1.3.6.1.4.1.2213.77",
            "1.3.6.1.4.1.2213.75");

    @Override
    public void run(JdbcOperations jdbcOperations) {
        final Map<Integer, Integer> productVersionOidIdToProductOidId = queryOids(jdbcOperations);
        insertProductVersions(jdbcOperations, productVersionOidIdToProductOidId);
    }

    private Map<Integer, Integer> queryOids(JdbcOperations jdbcOperations) {
        Map<Integer, Integer> productVersionOidIdToProductOidId = new HashMap<>(64);
        productOids.forEach((String productOid) -> {
            // For "1.3.6.1.4.1.2213.27" the join looks for the row whose oid is
            // "1.3.6.1.4.1.2213.27.2.1". A product OID without that row adds nothing to the map.
            final String query = "SELECT product_version_oid.id, product_oid.id" +
                    " FROM oid_dictionary AS product_oid" +
                    " JOIN oid_dictionary AS product_version_oid ON product_version_oid.oid = CONCAT(product_oid.oid, '.2.1')" +
                    " WHERE product_oid.oid = ?";
            jdbcOperations.query(query, (RowCallbackHandler) rs -> {
                // The casts expect both id columns to come back as Integer. A different driver
                // type fails with ClassCastException.
                final Integer productVersionOidId = (Integer) rs.getObject(1);
                final Integer productOidId = (Integer) rs.getObject(2);
                productVersionOidIdToProductOidId.put(productVersionOidId, productOidId);
            }, productOid);
        });
        return productVersionOidIdToProductOidId;
    }

    private void insertProductVersions(JdbcOperations jdbcOperations, Map<Integer, Integer> productVersionOidIdToProductOidId) {
        // With no version OIDs found there is nothing to look up, so the status query and the
        // batch are skipped.
        if (productVersionOidIdToProductOidId.isEmpty()) {
            return;
        }

        // Inserts are queued and sent in splits, with 2000 given as the split argument.
        final JdbcBatchUpdater insertProductVersion = JdbcBatchUpdaters.createSplittingUpdater(jdbcOperations,
                "INSERT INTO product_versions (domain_id, product_oid_id, version) VALUES (?, ?, ?)",
                2000);
        final NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcOperations);
        // NamedParameterJdbcTemplate expands the key set into one placeholder per id in the IN
        // list.
        namedParameterJdbcTemplate.query("SELECT domain_id, oid_id, value FROM status WHERE oid_id IN (:oidIds)",
                ImmutableMap.<String, Object>of("oidIds", productVersionOidIdToProductOidId.keySet()),
                (RowCallbackHandler) rs -> {
                    final Long domainId = (Long) rs.getObject(1);
                    final Integer productVersionOidId = (Integer) rs.getObject(2);
                    // Maps the status row's version OID back to its product OID id, which is what
                    // product_versions stores.
                    final Integer productOidId = productVersionOidIdToProductOidId.get(productVersionOidId);
                    final String productVersion = rs.getString(3);
                    if (FscVersion.isValidFscVersion(productVersion)
                            && productVersion.length() <= PRODUCT_VERSION_COLUMN_LENGTH) {
                        insertProductVersion.addArgs((Object)domainId, (Object)productOidId, (Object)productVersion);
                    }
                });
        // Sends the inserts still queued after the query finishes.
        insertProductVersion.batchUpdate();
    }
}
