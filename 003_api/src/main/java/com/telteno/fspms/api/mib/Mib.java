package com.telteno.fspms.api.mib;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The MIB of one product: its subtree in each MIB version (0 to getLatestVersion) and its alerts.
 * A version below 0 or above the latest one means the latest version.
 */
public final class Mib extends SubtreeMibNode {

    private final String codeName;
    private final List<AlertMibNode> alerts;
    private final Map<String, AlertMibNode> oidToAlert = new LinkedHashMap<>();
    private final MibVersion[] mibVersions;

    Mib(String oid, String name, String codeName, List<AlertMibNode> alerts, MibVersion[] mibVersions) {
        super(oid, name);
        this.codeName = codeName;
        // The list is wrapped, not copied. The caller must not change it afterwards.
        this.alerts = Collections.unmodifiableList(alerts);
        this.mibVersions = mibVersions;
        // A later alert with the same OID replaces an earlier one in the lookup, while alerts
        // keeps both.
        alerts.forEach(alert -> oidToAlert.put(alert.getOid(), alert));
    }

    /**
     * The name of the MIB itself, a short product code name.
     */
    public String getCodeName() {
        return codeName;
    }

    public int getLatestVersion() {
        // Versions are array indices, so three versions give latest version 2.
        return mibVersions.length - 1;
    }

    void accept(MibsVisitor visitor, int mibVersion) {
        // With versions 0 to 2, both -1 and 7 resolve to 2.
        int version = toVersionIndex(mibVersion);
        visitor.visitProduct(this, version);
        visitor.enterSubtree(this);
        mibVersions[version].accept(visitor);
        visitor.leaveSubtree(this);
    }

    MibNode getNode(String oid, int mibVersion) {
        // The product's own OID resolves to this Mib in every version.
        return getOid().equals(oid) ? this : mibVersions[toVersionIndex(mibVersion)].getNode(oid);
    }

    AlertMibNode getAlertNode(String oid) {
        return oidToAlert.get(oid);
    }

    /**
     * A copy keeping only the settings and tables whose OID passes the filter, or empty when the
     * version given for this product is unknown or keeps nothing.
     */
    Optional<Mib> filter(Predicate<String> oidFilter, Function<String, Integer> mibVersion) {
        Integer version = mibVersion.apply(getOid());
        if (version == null) {
            return Optional.empty();
        }
        // Every version is filtered, not only the one asked for, so the copy still answers any
        // version.
        MibVersion[] filteredVersions = new MibVersion[mibVersions.length];
        for (int i = 0; i < mibVersions.length; i++) {
            filteredVersions[i] = mibVersions[i].filter(oidFilter);
        }
        // Only the version this product uses decides emptiness. -1 or an unknown number checks the
        // latest version.
        if (filteredVersions[toVersionIndex(version)].isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Mib(getOid(), getName(), codeName, alerts, filteredVersions));
    }

    private int toVersionIndex(int mibVersion) {
        return mibVersion < 0 || mibVersion >= mibVersions.length ? getLatestVersion() : mibVersion;
    }
}
