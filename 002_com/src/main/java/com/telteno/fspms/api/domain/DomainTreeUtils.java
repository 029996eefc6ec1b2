/*
 * Looks up a domain's product MIB versions while pruning the caller's MIB list, and turns domain
 * collections into ID arrays or lists. The tree is asked for versions keyed by the product OIDs of
 * the given MIBs, then the list is walked once, and each MIB is either dropped or given its latest
 * version.
 */
package com.telteno.fspms.api.domain;

import NortaZo.TelteNo.mib.MIB;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DomainTreeUtils {

    /**
     * Returns product versions used in the specified domain and removes from
     * <code>policyProductMibs</code> the MIBs of products not used there.
     * If the domain reports no products, all MIBs are kept with their latest versions.
     */
    public static Map<String, Integer> getDomainMibVersionsRemovingUnusedMibs(
            DomainTree tree,
            long currentDomainId,
            List<MIB> policyProductMibs) {
        // Entries are added to this map below, so the tree must return a mutable map.
        Map<String, Integer> domainMibs_ = tree.getDomainMibVersions(
                currentDomainId, getProductOidsFromMibs(policyProductMibs));
        // An empty map means no MIB is removed and every product falls back to its latest version.
        if (domainMibs_.isEmpty()) {
            for (MIB mib : policyProductMibs) {
                String productOid = mib.getCompany().getProduct().getOid();
                domainMibs_.put(productOid, IntegerUtils.asInteger(mib.getLatestVersion()));
            }
        } else {
            Iterator<MIB> iterator = policyProductMibs.iterator();
            while (iterator.hasNext()) {
                MIB mib = iterator.next();
                String productOid = mib.getCompany().getProduct().getOid();
                if (canRemoveOnOptimize(domainMibs_, productOid)) {
                    iterator.remove();
                } else if (!domainMibs_.containsKey(productOid)) {
                    // A kept MIB that the domain did not report still gets an entry, so every MIB
                    // left in the list has a version in the result.
                    domainMibs_.put(productOid, IntegerUtils.asInteger(mib.getLatestVersion()));
                }
            }
        }
        return domainMibs_;
    }

    /**
     * Returns true only for a product the domain did not report: without Client Security, any such
     * product is dropped; with it, such a product is kept only if its version OID matches one of
     * the two anti-virus products.
     */
    private static boolean canRemoveOnOptimize(
            Map<String, Integer> domainMibs_,
            String productOid) {
        if (domainMibs_.containsKey(productOid)) {
            return false;
        }

        // without Client Security in the domain, unused products are removed;
        // otherwise only anti-virus for workstations and servers products are kept
        String csOid = Product.CLIENT_SECURITY.getVersionOid().getFullCode();
        // Trimming the suffix turns the version OID into the product-level key used in the domain
        // map; the same suffix is appended below to go back.
        csOid = csOid.substring(0, csOid.length() - ".2.1".length());
        if (!domainMibs_.containsKey(csOid)) {
            return true;
        }

        ComponentOid productVersionOid = ComponentOid.getOidByCode(productOid + ".2.1");
        return Product.ANTI_VIRUS_FOR_WINDOWS_SERVERS.getVersionOid() != productVersionOid &&
                Product.ANTI_VIRUS_FOR_WORKSTATIONS.getVersionOid() != productVersionOid;
    }

    public static long[] getDomainIdArray(Collection<? extends Domain> selectedDomains) {
        long[] domainIds = new long[selectedDomains.size()];
        int i = 0;
        for (Domain domain : selectedDomains) {
            // A domain whose ID was never initialized contributes -1.
            domainIds[i++] = domain.getId();
        }
        return domainIds;
    }

    public static List<Long> getDomainIdList(Collection<? extends Domain> selectedDomains) {
        List<Long> domainIds = new ArrayList<Long>(selectedDomains.size());
        for (Domain domain : selectedDomains) {
            domainIds.add(LongUtils.asLong(domain.getId()));
        }
        return domainIds;
    }

    public static Map<String,MIB> getProductOidsFromMibs(List<MIB> mibs) {
        Map<String,MIB> result = new HashMap<String, MIB>();
        for (MIB mib : mibs) {
            // If two MIBs share a product OID, the later one in the list wins.
            result.put(mib.getCompany().getProduct().getOid(), mib);
        }
        return result;
    }

}
