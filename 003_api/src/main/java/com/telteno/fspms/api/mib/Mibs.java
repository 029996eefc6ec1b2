package com.telteno.fspms.api.mib;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * All loaded product MIBs, grouped by company. Node lookups take a MIB version; -1 (or any version
 * a product does not have) means its latest version.
 */
public final class Mibs {

    private final CompanyMibs[] companies;
    private final Map<String, Integer> latestMibVersions;
    private final Set<String> mibVersionOids;
    private final Set<String> oidsWithReference;

    Mibs(CompanyMibs[] companies) {
        this.companies = companies;
        ImmutableMap.Builder<String, Integer> latestMibVersionsBuilder = ImmutableMap.builder();
        ImmutableSet.Builder<String> mibVersionOidsBuilder = ImmutableSet.builder();
        for (CompanyMibs company : companies) {
            // ImmutableMap.Builder.build fails if two companies give the same product OID. The OID
            // set drops duplicates silently.
            company.addMibVersionInfo(latestMibVersionsBuilder, mibVersionOidsBuilder);
        }
        this.latestMibVersions = latestMibVersionsBuilder.build();
        this.mibVersionOids = mibVersionOidsBuilder.build();
        // This must run after latestMibVersions is set, because the collection walks every version
        // up to each product's latest.
        this.oidsWithReference = Collections.unmodifiableSet(collectOidsWithReference());
    }

    /**
     * Visits every company and, within it, each product for which productOidToMibVersion gives a
     * version; products it maps to null are skipped.
     */
    public void accept(MibsVisitor visitor, Function<String, Integer> productOidToMibVersion) {
        for (CompanyMibs company : companies) {
            company.accept(visitor, productOidToMibVersion);
        }
    }

    /**
     * @throws IllegalArgumentException when there is no node of that class with that OID
     */
    public <T extends MibNode> T getNode(Class<T> nodeClass, String oid, int mibVersion) {
        return getOptionalNode(nodeClass, oid, mibVersion).orElseThrow(() -> new IllegalArgumentException(
                "OID=\"" + oid + "\" does not reference a " + nodeClass.getSimpleName()));
    }

    public <T extends MibNode> Optional<T> getOptionalNode(Class<T> nodeClass, String oid, int mibVersion) {
        for (CompanyMibs company : companies) {
            MibNode node = company.getNode(oid, mibVersion);
            if (node != null) {
                // The first company holding the OID decides. A node of another class gives empty
                // without searching further.
                return nodeClass.isInstance(node) ? Optional.of(nodeClass.cast(node)) : Optional.empty();
            }
        }
        return Optional.empty();
    }

    public Optional<AlertMibNode> getOptionalAlertNode(String oid) {
        for (CompanyMibs company : companies) {
            AlertMibNode node = company.getAlertNode(oid);
            if (node != null) {
                return Optional.of(node);
            }
        }
        return Optional.empty();
    }

    /**
     * Product OID to the latest version of its MIB.
     */
    public Map<String, Integer> getLatestMibVersions() {
        return latestMibVersions;
    }

    /**
     * The latest MIB version of the product the OID belongs to, -1 when no MIB holds the OID.
     */
    public int getLatestMibVersion(String oid) {
        // The first matching product wins, in insertion order. The "." check keeps product 1.2.3
        // from matching 1.2.30.1.
        for (Map.Entry<String, Integer> entry : latestMibVersions.entrySet()) {
            String productOid = entry.getKey();
            if (oid.equals(productOid) || oid.startsWith(productOid + ".")) {
                return entry.getValue();
            }
        }
        return -1;
    }

    /**
     * The status OIDs through which hosts report the MIB version of each product.
     */
    public Set<String> getMibVersionOids() {
        return mibVersionOids;
    }

    /**
     * OIDs of the settings whose choices, and of the tables whose column choices, come from the
     * rows of another table, in any MIB version; their values must be checked again when the
     * referenced table changes.
     */
    public Set<String> getOidsWithReference() {
        return oidsWithReference;
    }

    private Set<String> collectOidsWithReference() {
        Set<String> oids = new HashSet<>();
        MibsVisitor collector = new MibsVisitor() {
            @Override
            public void visitSetting(SettingMibNode node) {
                if (node.getChoiceSource().isDynamic()) {
                    oids.add(node.getOid());
                }
            }

            @Override
            public void enterTable(TableMibNode node) {
                if (node.columnsHaveDynamicChoiceSources()) {
                    oids.add(node.getOid());
                }
            }
        };
        // With latest versions 2 and 4, versions 0 to 4 are walked. With no products the loop is
        // skipped and the set stays empty.
        int maxVersion = latestMibVersions.values().stream().mapToInt(Integer::intValue).max().orElse(-1);
        for (int version = 0; version <= maxVersion; version++) {
            int mibVersion = version;
            // Null skips a product above its latest version instead of letting it fall back to the
            // latest. mibVersion copies the loop variable so the lambda can capture it.
            accept(collector, productOid -> mibVersion <= latestMibVersions.get(productOid) ? mibVersion : null);
        }
        return oids;
    }
}
