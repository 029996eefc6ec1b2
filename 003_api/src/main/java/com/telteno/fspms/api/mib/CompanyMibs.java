/*
 * Groups one company's product MIBs under a subtree node and routes each lookup to the product MIB
 * chosen by the request's product OID. The constructor fills an array for ordered traversal and a
 * map keyed by MIB OID for lookup. Visiting, version reporting and filtering walk the array, while
 * node and alert lookups go through the map.
 */
package com.telteno.fspms.api.mib;

import com.telteno.common.util.Oid;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class CompanyMibs extends SubtreeMibNode {

    private final transient Mib[] mibs;
    private final transient Map<String, Mib> productOidToMib;

    CompanyMibs(String oid, String name, List<Mib> mibs) {
        super(oid, name);
        this.mibs = mibs.toArray(new Mib[0]);
        // Collectors.toMap throws IllegalStateException if two MIBs share an OID, so each product
        // OID must be unique per company.
        this.productOidToMib = mibs.stream().collect(Collectors.toMap(MibNode::getOid, Function.identity()));
    }

    /**
     * Products for which the version function returns null are skipped. The subtree is still
     * entered and left, so visitors may see an empty company.
     */
    void accept(MibsVisitor visitor, Function<String, Integer> productOidToMibVersion) {
        visitor.enterSubtree(this);
        for (Mib mib : mibs) {
            String productOid = mib.getOid();
            Integer mibVersion = productOidToMibVersion.apply(productOid);
            if (mibVersion != null) {
                mib.accept(visitor, mibVersion);
            }
        }
        visitor.leaveSubtree(this);
    }

    /**
     * Add information about latest versions of each product mib.
     */
    void addMibVersionInfo(ImmutableMap.Builder<String, Integer> latestMibVersionsBuilder,
                           ImmutableSet.Builder<String> mibVersionOidsBuilder) {
        for (Mib mib : mibs) {
            latestMibVersionsBuilder.put(mib.getOid(), mib.getLatestVersion());
            // The version OID is the product OID with ".2.4" appended, so 1.3.6.1.4.1.2213.61
            // gives 1.3.6.1.4.1.2213.61.2.4.
            mibVersionOidsBuilder.add(mib.getOid() + ".2.4");
        }
    }

    MibNode getNode(String oid, int version) {
        Mib mib = getMib(oid);
        if (mib != null) {
            MibNode node = mib.getNode(oid, version);
            if (node != null) {
                return node;
            }
        }

        // it's not possible to distinguish between old (v1) and new(v2+) product oid types
        // so try to return company
        if (this.getOid().equals(oid)) {
            return this;
        }
        return null;
    }

    AlertMibNode getAlertNode(String oid) {
        Mib mib = getMib(oid);
        if (mib != null) {
            return mib.getAlertNode(oid);
        }
        return null;
    }

    private Mib getMib(String oid) {
        return productOidToMib.get(Oid.getProductOid(oid));
    }

    public Optional<CompanyMibs> filter(Predicate<String> oidFilter, Function<String, Integer> mibVersion) {
        final List<Mib> filteredMibs = Arrays.stream(mibs)
                .flatMap(mib -> mib.filter(oidFilter, mibVersion).stream())
                .collect(Collectors.toList());
        // Keeps whatever each MIB's filter yields. When nothing is left, the company itself is
        // dropped rather than returned empty.
        if (filteredMibs.size() > 0) {
            return Optional.of(new CompanyMibs(getOid(), getName(), filteredMibs));
        }
        return Optional.empty();
    }
}
