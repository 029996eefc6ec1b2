/*
 * Gathers every hotfix OID declared by Product values and ProductComponent constants into one
 * read-only set, built once when the class loads. The set drops duplicates shared by both sources,
 * and getOids returns that same instance each time.
 */
package com.telteno.fspmwr.reports.status.product;

import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Hotfixes {
	private static final Set<ComponentOid> OIDS;

	static {
		Set<ComponentOid> oids = new HashSet<ComponentOid>();
		for (Product product : Product.values()) {
			oids.addAll(product.getHotfixOids());
		}
		for (ProductComponent productComponent : ProductComponent.values()) {
			oids.addAll(productComponent.getHotfixOids());
		}
		OIDS = Collections.unmodifiableSet(oids);
	}

	public static Collection<ComponentOid> getOids() {
		return OIDS;
	}

	private Hotfixes() {
	}
}
