/*
 * Builds, once at class initialization, the union of hotfix OIDs from every Product and
 * ProductComponent constant and exposes it as a read-only set; the private constructor keeps the
 * class from being instantiated.
 */
package com.telteno.fspms.webreporting.reports.status.product;

import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The class Hotfixes collects the unique hotfix OIDs of all products and product components.
 */
public final class Hotfixes {

    private static final Set<ComponentOid> OIDS;

    static {
        Set<ComponentOid> oids = new HashSet<>();
        for (final Product product : Product.values()) {
            oids.addAll(product.getHotfixOids());
        }
        for (final ProductComponent productComponent : ProductComponent.values()) {
            oids.addAll(productComponent.getHotfixOids());
        }
        // The unmodifiable wrapper makes any add or remove by a caller throw
        // UnsupportedOperationException.
        OIDS = Collections.unmodifiableSet(oids);
    }

    public static Collection<ComponentOid> getOids() {
        return OIDS;
    }

    private Hotfixes() {
    }

}
