/*
 * Keeps one device's mib_versions rows in step with the MIB versions reported in its status data.
 * doUpdateStatus must run first, because it stores the device id and OID-to-value map that
 * applyChanges reads. applyChanges compares the reported versions with the stored rows, then
 * deletes rows for products no longer reported, updates rows whose version changed and inserts
 * rows for new products. It notifies the ChangedStatusCallback if anything moved. Versions are
 * keyed by numeric product OID id, translated through the OidRepository dictionary.
 */
package com.telteno.fspms.service.mib;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.Oid;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.status.AbstractDbStatusUpdater;
import com.telteno.fspms.status.ChangedStatusCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.RowCallbackHandler;

public final class MibVersionsTableUpdater extends AbstractDbStatusUpdater {

    private final BidiMap<Integer, String> oidDictionary;
    private final Mibs mibs;
    private final ChangedStatusCallback changedStatusCallback;

    /**
     * Set by doUpdateStatus and read by every query below. The instance holds one device at a
     * time, so update and apply calls for different devices must not interleave.
     */
    private Long domainId;
    private Map<String, String> statusInfo;

    public MibVersionsTableUpdater(DbOperations dbOperations, OidRepository oidRepository, Mibs mibs, ChangedStatusCallback changedStatusCallback) {
        super(dbOperations);
        this.oidDictionary = Objects.requireNonNull(oidRepository).getOidDictionary();
        this.mibs = Objects.requireNonNull(mibs);
        this.changedStatusCallback = Objects.requireNonNull(changedStatusCallback);
    }

    @Override
    public void doUpdateStatus(Device device, StatusData statusData) {
        this.domainId = device.getId();
        this.statusInfo = statusData.getOidToValueMap();
    }

    @Override
    public void applyChanges() {
        List<Pair<Integer, Integer>> newVersions = getNewVersions();
        Map<Integer, Integer> oldVersions = getOldVersions();

        Map<Integer, Integer> versionsToUpdate = new HashMap<>();
        Map<Integer, Integer> versionsToInsert = new HashMap<>();

        boolean someMibVersionsChanged = false;
        for (Pair<Integer, Integer> entry : newVersions) {
            Integer oidId = entry.getKey();
            Integer newVersion = entry.getValue();
            // Removing each matched entry leaves oldVersions holding only the stored products that
            // were not reported this time, and those are deleted below.
            Integer oldVersion = oldVersions.remove(oidId);
            if (oldVersion != null) {
                // Compares unboxed ints, because != on the Integer objects would test identity and
                // could flag equal versions as changed.
                if (oldVersion.intValue() != newVersion.intValue()) {
                    versionsToUpdate.put(oidId, newVersion);
                    someMibVersionsChanged = true;
                }
            } else {
                versionsToInsert.put(oidId, newVersion);
                someMibVersionsChanged = true;
            }
        }

        // Each step is skipped when its set or map is empty, so an unchanged device costs only the
        // initial SELECT.
        cleanupVersions(oldVersions.keySet());
        updateVersions(versionsToUpdate);
        insertVersions(versionsToInsert);

        // Also notify when stored versions were removed
        if (!oldVersions.isEmpty() || someMibVersionsChanged) {
            changedStatusCallback.someMibVersionsChanged();
        }
    }

    @Override
    public Set<String> getStatusOidsForUpdate() {
        return FCollections.asSet(
                "windows.secl.subscriptions.product_id",
                "status.windows.products.compsec");
    }

    public boolean updateNeeded(StatusData statusData) {
        // True when the status carries either of the two fixed OIDs or any MIB version OID known
        // to Mibs.
        return statusData.getOidToValueMap().keySet().stream()
                .anyMatch(oid -> getStatusOidsForUpdate().contains(oid) || mibs.getMibVersionOids().contains(oid));
    }

    private List<Pair<Integer, Integer>> getNewVersions() {
        // Builds one pair per MIB version OID known to Mibs, whether or not this status carries
        // it. Unreported ones resolve to null and are dropped here, so their stored rows end up
        // deleted by cleanupVersions.
        return mibs.getMibVersionOids().stream()
                .map(oid -> Pair.of(oid, statusInfo.get(oid)))
                .map(this::resolveMibVersion)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private Pair<Integer, Integer> resolveMibVersion(Pair<String, String> mibVersionOidToVersionString) {
        String mibVersionOid = mibVersionOidToVersionString.getKey();
        String productOid = Oid.getProductOid(mibVersionOid);

        int latestMibVersion = mibs.getLatestMibVersion(productOid);

        String value = mibVersionOidToVersionString.getValue();
        if (value == null) {
            // No version reported for this OID, skip it
            return null;
        }

        // The second argument is the fallback for text that is not accepted. After the minus one,
        // such text stores the latest version; a reported "4" stores 3.
        int mibVersion = IntegerUtils.parsePositiveIntIfValid(value, latestMibVersion + 1) - 1;

        // Keyed by the product OID's id so that it pairs with the product_oid_id keys read by
        // getOldVersions.
        Integer productOidId = oidDictionary.getKey(productOid);
        return Pair.of(productOidId, mibVersion);
    }

    private Map<Integer, Integer> getOldVersions() {
        Map<Integer, Integer> status = new HashMap<>();
        dbOperations.query("SELECT product_oid_id, version FROM mib_versions WHERE domain_id = ?", (RowCallbackHandler) rs -> {
            status.put((Integer) rs.getObject(1), (Integer) rs.getObject(2));
        }, domainId);
        return status;
    }

    private void cleanupVersions(Set<Integer> productOidIds) {
        if (!productOidIds.isEmpty()) {
            dbOperations.batchUpdate("DELETE FROM mib_versions WHERE domain_id = ? AND product_oid_id = ?",
                    productOidIds.stream()
                            .map(productOidId -> new Object[]{domainId, productOidId})
                            .collect(Collectors.toList()));
        }
    }

    private void updateVersions(Map<Integer, Integer> mibVersions) {
        if (!mibVersions.isEmpty()) {
            // Argument order follows the placeholders: version, then domain_id, then
            // product_oid_id.
            dbOperations.batchUpdate("UPDATE mib_versions SET version = ? WHERE domain_id = ? AND product_oid_id = ?", mibVersions.entrySet().stream()
                    .map(entry -> new Object[]{entry.getValue(), domainId, entry.getKey()})
                    .collect(Collectors.toList()));
        }
    }

    private void insertVersions(Map<Integer, Integer> mibVersions) {
        if (!mibVersions.isEmpty()) {
            doIgnoringDeletedComputer(() -> {
                dbOperations.batchUpdate("INSERT INTO mib_versions (domain_id, product_oid_id, version) VALUES (?, ?, ?)", mibVersions.entrySet().stream()
                        .map(entry -> new Object[]{domainId, entry.getKey(), entry.getValue()})
                        .collect(Collectors.toList()));
            });
        }
    }
}
