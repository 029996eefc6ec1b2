/*
 * Static helpers that turn ComponentOid collections into OID strings and look them up in an
 * OidDictionary. They also list the version OIDs of the Product values.
 */
package com.telteno.fspms.db;

import com.telteno.common.util.Converter;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class OidUtils {

	public static Collection<Integer> getOidIds(final OidDictionary oidDictionary, final Collection<ComponentOid> oids){
		// Full codes go into a HashSet, so duplicate OIDs are looked up once.
		final Collection<String> oidStrings =
            FCollections.convert(oids, new Converter<ComponentOid, String>() {
                @Override
                public String convert(final ComponentOid oid) {
                    return oid.getFullCode();
                }
            }, new HashSet<String>());
        // Only ids the dictionary returns appear here. The result is the key set of that returned
        // map.
        return oidDictionary.getIdToOidMap(oidStrings).keySet();
    }

    public static Map<Integer, String> getIdToOidMap(final OidDictionary oidDictionary, final Collection<ComponentOid> oids){
        final Collection<String> oidStrings =
            FCollections.convert(oids, new Converter<ComponentOid, String>() {
                @Override
                public String convert(final ComponentOid oid) {
                    return oid.getFullCode();
                }
            }, new HashSet<String>());
        return oidDictionary.getIdToOidMap(oidStrings);
    }

    /**
     *
     * @param onlyProductsProtectingHosts if true, then versions oid for products that protect hosts only are added, otherwise all versions oid are added to result
     * @return all products' version OIDs or onlyProductsProtectingHosts
     */
    public static List<ComponentOid> getProductOids(final boolean onlyProductsProtectingHosts) {
        final List<ComponentOid> oids = new ArrayList<ComponentOid>();

        for (final Product product : Product.values()) {
            // A false flag adds every product; a true flag adds only products whose
            // protectsHosts() is true. The list follows the order of Product.values().
            if (!onlyProductsProtectingHosts || product.protectsHosts()) {
                oids.add(product.getVersionOid());
            }
        }
        return oids;
    }
}
