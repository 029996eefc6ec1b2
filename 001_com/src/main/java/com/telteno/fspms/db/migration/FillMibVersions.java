/*
 * Populates mib_versions from status values reported for MIB-version OIDs. queryOids maps each
 * MIB-version OID id to its product OID id, and queryMibVersions maps each product OID id to a
 * version from mibs. insertMibVersions combines both maps over every matching status row and
 * queues one insert per row, skipping products with no mibs entry.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.init.JdbcRunnable;
import com.telteno.common.lang.IntegerUtils;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class FillMibVersions implements JdbcRunnable {

    @Override
    public void run(JdbcOperations db) {
        Map<Integer, Integer> mibVersionOidIdToProductOidId = queryOids(db);
        Map<Integer, Integer> productOidIdToLatestMibVersion = queryMibVersions(db);

        insertMibVersions(db, mibVersionOidIdToProductOidId, productOidIdToLatestMibVersion);
    }

    private Map<Integer, Integer> queryOids(JdbcOperations db) {
        Map<Integer, Integer> mibVersionOidIdToProductOidId = new HashMap<>(64);
        // LIKE only narrows the candidates; isMibVersionOid applies the exact checks. Each
        // survivor costs one product OID lookup and is dropped if the dictionary lacks that OID.
        db.query("SELECT id, oid FROM oid_dictionary WHERE oid LIKE '%.2.4'", rs -> {
            String mibVersionOid = rs.getString(2);
            if (isMibVersionOid(mibVersionOid)) {
                Integer mibVersionOidId = (Integer) rs.getObject(1);
                String productOid = getProductOid(mibVersionOid);
                Optional<Integer> productOidId = queryOidId(db, productOid);
                productOidId.ifPresent(oidId -> mibVersionOidIdToProductOidId.put(mibVersionOidId, oidId));
            }
        });
        return mibVersionOidIdToProductOidId;
    }

    private Map<Integer, Integer> queryMibVersions(JdbcOperations db) {
        Map<Integer, Integer> productOidIdToLatestMibVersion = new HashMap<>(64);
        db.query("SELECT product_oid_id, version FROM mibs", rs -> {
            Integer productOidId = (Integer) rs.getObject(1);
            Integer latestMibVersion = (Integer) rs.getObject(2);
            // When mibs holds several rows for a product, the last one read wins; the query has no
            // ORDER BY.
            productOidIdToLatestMibVersion.put(productOidId, latestMibVersion);
        });
        return productOidIdToLatestMibVersion;
    }

    private void insertMibVersions(JdbcOperations db,
                                   Map<Integer, Integer> mibVersionOidIdToProductOidId,
                                   Map<Integer, Integer> productOidIdToLatestMibVersion) {
        // Without MIB-version OIDs there is nothing to insert, and this also keeps the IN list
        // from being empty.
        if (mibVersionOidIdToProductOidId.isEmpty()) {
            return;
        }
        JdbcBatchUpdater updater = JdbcBatchUpdaters.createSplittingUpdater(db,
                "INSERT INTO mib_versions (domain_id, product_oid_id, version) VALUES (?, ?, ?)",
                2000);
        new NamedParameterJdbcTemplate(db).query(
                "SELECT domain_id, oid_id, value FROM status WHERE oid_id IN (:oidIds)",
                ImmutableMap.of("oidIds", mibVersionOidIdToProductOidId.keySet()),
                rs -> {
                    Integer mibVersionOidId = (Integer) rs.getObject(2);
                    Integer productOidId = mibVersionOidIdToProductOidId.get(mibVersionOidId);
                    Integer latestMibVersion = productOidIdToLatestMibVersion.get(productOidId);
                    if (latestMibVersion != null) {
                        Long domainId = (Long) rs.getObject(1);
                        String mibVersionString = rs.getString(3);
                        // The stored version is the status value minus one, or the latest mibs
                        // version when the value is not a valid positive int. With latest 3, "5"
                        // gives 4 and "abc" gives 3 + 1 - 1 = 3.
                        int mibVersion = IntegerUtils.parsePositiveIntIfValid(mibVersionString, latestMibVersion + 1) - 1;
                        updater.addArgs(domainId, productOidId, mibVersion);
                    }
                });
        updater.batchUpdate();
    }

    private Optional<Integer> queryOidId(JdbcOperations db, String oid) {
        try {
            return Optional.ofNullable(db.queryForObject("SELECT id FROM oid_dictionary WHERE oid = ?", Integer.class, oid));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    // MIB version OIDs sit at level 10 under the enterprises arc
    private static boolean isMibVersionOid(String oid) {
        // For example, 1.3.6.1.4.1.2213.5.2.4 has ten components, ends in .2.4 and lies under
        // 1.3.6.1.4.1, so it qualifies.
        return oid.endsWith(".2.4") && getOidLevel(oid) == 10 && isOidUnder("1.3.6.1.4.1", oid);
    }

    /**
     * Counts components as dots plus one: "1.3.6" gives 3, and an empty string gives 1.
     */
    private static int getOidLevel(String oid) {
        int level = 1;
        int dotIndex = oid.indexOf('.');
        while (dotIndex != -1) {
            dotIndex = oid.indexOf('.', dotIndex + 1);
            level++;
        }
        return level;
    }

    private static boolean isOidUnder(String baseOid, String oid) {
        int baseOidLength = baseOid.length();
        // The dot check stops 1.3.6.1.4.10 from counting as under 1.3.6.1.4.1.
        return oid.length() > baseOidLength && oid.startsWith(baseOid) && oid.charAt(baseOidLength) == '.';
    }

    private static String getProductOid(String oid) {
        // Level 7 is zero-based, so the first eight components are kept: 1.3.6.1.4.1.2213.5.2.4
        // yields 1.3.6.1.4.1.2213.5.
        return getOidAtLevel(oid, 7);
    }

    /**
     * Each pass moves to the next dot, so after level passes dotIndex sits on the dot that ends
     * component level + 1. An OID with exactly level + 1 components is returned whole; with fewer,
     * the loop exits with currentLevel still non-negative and null is returned.
     */
    private static String getOidAtLevel(String oid, int level) {
        int dotIndex = oid.indexOf('.');
        int currentLevel = level;
        while (--currentLevel >= 0 && dotIndex != -1) {
            dotIndex = oid.indexOf('.', dotIndex + 1);
        }
        if (currentLevel == -1) {
            if (dotIndex == -1) {
                return oid;
            }
            return oid.substring(0, dotIndex);
        }
        return null;
    }

}
