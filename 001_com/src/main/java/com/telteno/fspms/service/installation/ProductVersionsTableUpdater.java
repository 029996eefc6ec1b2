/*
 * Keeps one device's product_versions rows in step with the product versions that device reports
 * in its status data. doUpdateStatus must run first, because it stores the device id and the
 * OID-to-value map in fields that applyChanges and its helpers read. An instance therefore holds
 * one device's pending update at a time. applyChanges compares the reported versions with the rows
 * already in the table and sends batched deletes, updates and inserts for the differences. When a
 * host newly reports a version at or above the threshold of one of two listed client products, its
 * applications rows and its application control policy rows are deleted first.
 */
package com.telteno.fspms.service.installation;

import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.status.AbstractDbStatusUpdater;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.RowCallbackHandler;

public final class ProductVersionsTableUpdater extends AbstractDbStatusUpdater {

    /**
     * Client product OID to the lowest version at which the cleanup in applyChanges applies; both
     * entries use "14.00".
     */
    private static final Map<String, FscVersion> CLIENTS_WHERE_NETWORK_ACCESS_CONTROL_WAS_DROPPED = FCollections.asMap(
            FCollections.entry("1.3.6.1.4.1.2213.27",
                    FscVersion.parseFscVersion("14.00")),
            FCollections.entry("1.3.6.1.4.1.2213.73",
                    FscVersion.parseFscVersion("14.00")));
    /**
     * Versions longer than this many characters are rejected; "14.00" has 5 and passes.
     */
    private static final int PRODUCT_VERSION_COLUMN_LENGTH = 6;
    private static final String APPLICATION_CONTROL_OID = "1.3.6.1.4.1.2213.25.1.40.10";

    private final BidiMap<Integer, String> oidDictionary;
    /**
     * Set by doUpdateStatus and null until it runs.
     */
    private Long domainId;
    private Map<String, String> statusInfo;

    public ProductVersionsTableUpdater(DbOperations dbOperations, OidRepository oidRepository) {
        super(dbOperations);
        this.oidDictionary = Objects.requireNonNull(oidRepository).getOidDictionary();
    }

    @Override
    public void doUpdateStatus(Device device, StatusData statusData) {
        domainId = device.getId();
        statusInfo = statusData.getOidToValueMap();
    }

    @Override
    public void applyChanges() {
        // At most one id and version pair per Product, taken from statusInfo.
        List<Pair<Integer, String>> newVersions = getNewVersions();
        Map<Integer, String> oldVersions = getOldVersions();
        Map<Integer, String> versionsToUpdate = new HashMap<>();
        Map<Integer, String> versionsToInsert = new HashMap<>();
        // This check must come before the loop below, because the loop removes entries from
        // oldVersions.
        if (isNetworkAccessControlDropped(oldVersions, newVersions)) {
            dbOperations.update("DELETE FROM applications WHERE domain_id = ?", domainId);
            dbOperations.update("DELETE FROM policy_table_rows WHERE domain_id =? AND oid_id = ?", domainId,
                    oidDictionary.getKey(APPLICATION_CONTROL_OID));
        }
        for (Pair<Integer, String> entry : newVersions) {
            Integer oidId = entry.getKey();
            String newVersion = entry.getValue();
            // Removing marks the old row as still reported. Example: old {7:"13.00", 9:"12.10"}
            // and new [(7,"14.00"), (11,"14.00")] update 7, insert 11 and leave 9 for deletion.
            String oldVersion = oldVersions.remove(oidId);
            if (oldVersion != null) {
                if (!oldVersion.equals(newVersion)) {
                    versionsToUpdate.put(oidId, newVersion);
                }
            } else {
                versionsToInsert.put(oidId, newVersion);
            }
        }
        // whatever remains in oldVersions is no longer reported by the host
        cleanupVersions(oldVersions.keySet());
        // Deletes, updates and inserts touch disjoint product ids, so each row gets at most one
        // statement.
        updateVersions(versionsToUpdate);
        // Inserts run inside the inherited doIgnoringDeletedComputer wrapper.
        insertVersions(versionsToInsert);
    }

    @VisibleForTesting
    boolean isNetworkAccessControlDropped(Map<Integer, String> oldVersions, List<Pair<Integer, String>> newVersions) {
        return containsCosmosVersion(newVersions) && !containsCosmosVersion(oldVersions.entrySet().stream()
                .map(entry -> Pair.of(entry.getKey(), entry.getValue())).collect(Collectors.toList()));
    }

    /**
     * Keeps pairs whose OID is listed and whose version parses, takes the highest parsed version
     * and compares it with the threshold for that pair's OID; with no such pair the result is
     * false.
     */
    private boolean containsCosmosVersion(List<Pair<Integer, String>> versions) {
        return versions
                .stream()
                .filter(pair -> CLIENTS_WHERE_NETWORK_ACCESS_CONTROL_WAS_DROPPED.containsKey(
                        oidDictionary.get(pair.getLeft())))
                .filter(pair -> FscVersion.isValidFscVersion(pair.getRight()))
                .map(pair -> Pair.of(pair.getLeft(), FscVersion.parseFscVersion(pair.getRight())))
                .max(Comparator.comparing(Pair::getRight))
                .map(pair -> pair.getRight().compareTo(
                        CLIENTS_WHERE_NETWORK_ACCESS_CONTROL_WAS_DROPPED.get(
                                oidDictionary.get(pair.getLeft()))) >= 0)
                .orElse(false);
    }

    @Override
    public Set<String> getStatusOidsForUpdate() {
        // Two fixed status OIDs that always call for an update, next to the per-product version
        // OIDs in updateNeeded.
        return FCollections.asSet("windows.secl.subscriptions.product_id", "status.windows.products.compsec");
    }

    @Override
    public boolean updateNeeded(StatusData statusData) {
        Set<String> productVersionOids =
                Stream.of(Product.values()).map(product -> product.getVersionOid().getFullCode()).collect(Collectors.toSet());
        return statusData.getOidToValueMap().keySet().stream()
                .anyMatch(oid -> getStatusOidsForUpdate().contains(oid) || productVersionOids.contains(oid));
    }

    private List<Pair<Integer, String>> getNewVersions() {
        // Products whose reported version is skipped map to null and are dropped, in Product enum
        // order.
        return Arrays.stream(Product.values()).map(this::resolveProductVersion).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private Pair<Integer, String> resolveProductVersion(Product product) {
        String version = statusInfo.get(product.getVersionOid().getFullCode());
        // versions that are invalid or too long for the column are skipped
        if (!FscVersion.isValidFscVersion(version) || version.length() > PRODUCT_VERSION_COLUMN_LENGTH) {
            return null;
        }
        String productOid = product.getProductOid();
        // The pair holds the numeric id, matching product_oid_id in the table.
        Integer productOidId = oidDictionary.getKey(productOid);
        return Pair.of(productOidId, version);
    }

    private Map<Integer, String> getOldVersions() {
        Map<Integer, String> oldVersions = new HashMap<>();
        // The cast picks the row-callback overload of query for the lambda; a repeated product id
        // keeps the last row read.
        dbOperations.query("SELECT product_oid_id, version FROM product_versions WHERE domain_id = ?",
                (RowCallbackHandler) rs -> oldVersions.put((Integer) rs.getObject(1), rs.getString(2)), domainId);
        return oldVersions;
    }

    private void cleanupVersions(Set<Integer> productOidIds) {
        if (!productOidIds.isEmpty()) {
            // One batched delete per leftover id; nothing is sent for an empty set.
            dbOperations.batchUpdate("DELETE FROM product_versions WHERE domain_id = ? AND product_oid_id = ?",
                    productOidIds.stream().map(productOidId -> new Object[]{domainId, productOidId}).collect(
                            Collectors.toList()));
        }
    }

    private void updateVersions(Map<Integer, String> versions) {
        if (!versions.isEmpty()) {
            // Parameter order follows the placeholders: version, then domain id, then product id.
            dbOperations.batchUpdate(
                    "UPDATE product_versions SET version = ? WHERE domain_id = ? AND product_oid_id = ?",
                    versions.entrySet().stream()
                            .map(entry -> new Object[]{entry.getValue(), domainId, entry.getKey()})
                            .collect(Collectors.toList()));
        }
    }

    private void insertVersions(Map<Integer, String> versions) {
        if (!versions.isEmpty()) {
            doIgnoringDeletedComputer(() -> dbOperations.batchUpdate(
                    "INSERT INTO product_versions (domain_id, product_oid_id, version) VALUES (?, ?, ?)",
                    versions.entrySet().stream()
                            .map(entry -> new Object[]{domainId, entry.getKey(), entry.getValue()})
                            .collect(Collectors.toList())));
        }
    }
}
