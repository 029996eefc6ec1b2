/*
 * Static helpers that turn component OIDs into dictionary ids, and that list the version OIDs of
 * products.
 */
package com.telteno.fspms.oid;

import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;

public abstract class OidUtils {

    /**
     * Ids come back in input order, one per OID, looked up by full code.
     */
    public static Collection<Integer> getOidIds(BidiMap<Integer, String> oidDictionary, Collection<ComponentOid> oids) {
        return oids.stream()
                .map(ComponentOid::getFullCode)
                .map(oidDictionary::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Two inputs with the same full code give the same key, and toMap then throws
     * IllegalStateException.
     */
    public static Map<Integer, String> getIdToOidMap(BidiMap<Integer, String> oidDictionary, Collection<ComponentOid> oids) {
        return oids.stream()
                .map(ComponentOid::getFullCode)
                .collect(Collectors.toMap(oidDictionary::getKey, Function.identity()));
    }

    /**
     * With false, every product is included; with true, only products that protect hosts, plus
     * POLICY_MANAGER_PROXY.
     */
    public static List<ComponentOid> getProductOids(boolean onlyProductsProtectingHosts) {
        List<ComponentOid> oids = new ArrayList<>();
        for (Product product : Product.values()) {
            if (!onlyProductsProtectingHosts || product.protectsHosts()
                    || product == Product.POLICY_MANAGER_PROXY) {
                oids.add(product.getVersionOid());
            }
        }
        return oids;
    }
}
