/*
 * Decides where each summary row is inserted so the output stays sorted. The primary order follows
 * a fixed preferred product order, translated to version oid ids, followed by "other products" and
 * then "new hosts". Within one product, rows are ordered by version, compared as text ignoring
 * case. Two parallel lists record the oid id and version of every row inserted so far. One
 * instance must therefore see every row of a single output in insertion order, and each returned
 * index must be used for an insertion at that position.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.util.IntList;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.mib.ComponentOid;
import com.telteno.fspms.db.OidDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ProductsOrder
{
    /**
     * Pseudo oid ids for the two extra summary rows; ProductSummaryPlugin inlines them into its
     * SQL.
     */
    static final int NEW_HOSTS_PRODUCT_OID_ID = -1;
    static final int OTHER_PRODUCTS_PRODUCT_OID_ID = -2;

    private static final List<Product> PREFERRED_PRODUCT_ORDER = Arrays.asList(
        Product.CLIENT_SECURITY,
        Product.ANTI_VIRUS_FOR_WORKSTATIONS,
        Product.ANTI_VIRUS_FOR_WINDOWS_SERVERS,
        Product.ANTI_VIRUS_FOR_MS_EXCHANGE,
        Product.SERVER_SECURITY,
        Product.EMAIL_AND_SERVER_SECURITY,
        Product.INTERNET_GATEKEEPER,
        Product.LINUX_SECURITY,
        Product.POLICY_MANAGER_PROXY);

    private final OidDictionary oidDictionary;

    /**
     * Built lazily on first use and then reused for the rest of this instance's life.
     */
    private List<Integer> preferredOidIdOrder;

    private final IntList versionOidIds = new IntList();
    private final List<String> versions = new ArrayList<>();

    ProductsOrder(OidDictionary oidDictionary)
    {
        this.oidDictionary = oidDictionary;
    }

    public int getInsertionIndex(int newVersionOidId, String version)
    {
        // The two lists grow together, so their sizes must always match.
        AssertUtils.checkParam(versionOidIds.size() == versions.size());

        List<Integer> preferredOidIdOrder = getPreferredOidIdOrder();

        int i = 0;

        // Skip entries of products ordered before the new one, then entries of the same product with a lower or equal version
        for (Integer oidIdToSkip : preferredOidIdOrder.subList(
                0, preferredOidIdOrder.indexOf(IntegerUtils.asInteger(newVersionOidId))))
        {
            for (; i < versionOidIds.size() && versionOidIds.getInt(i) == oidIdToSkip.intValue(); i++);
        }

        // Example: stored [A "1", A "2", B "1"] and inserting A "1.5" with A first in order: no
        // earlier products are skipped, "1" <= "1.5" passes, "2" stops, so the index is 1. Equal
        // versions go after existing ones, and text comparison puts "10.0" before "9.1".
        for (; i < versionOidIds.size() && versionOidIds.getInt(i) == newVersionOidId &&
                versions.get(i).compareToIgnoreCase(version) <= 0; i++);

        versionOidIds.add(i, IntegerUtils.asInteger(newVersionOidId));
        versions.add(i, version);

        return i;
    }

    private List<Integer> getPreferredOidIdOrder()
    {
        if (preferredOidIdOrder == null)
        {
            IntList preferredOidIdOrder = new IntList(PREFERRED_PRODUCT_ORDER.size() + 1 + 2);

            for (Product product : PREFERRED_PRODUCT_ORDER)
            {
                ComponentOid versionOid = product.getVersionOid();
                Integer versionOidId = oidDictionary.mapOidToId(versionOid.getFullCode());

                // Products whose version oid the dictionary does not know are left out of the
                // order.
                if (versionOidId != null)
                {
                    preferredOidIdOrder.add(versionOidId);
                }
            }

            // These two are added after all real products, so other products sort last except for
            // new hosts.
            preferredOidIdOrder.add(OTHER_PRODUCTS_PRODUCT_OID_ID);
            preferredOidIdOrder.add(NEW_HOSTS_PRODUCT_OID_ID);

            this.preferredOidIdOrder = preferredOidIdOrder;
        }

        return this.preferredOidIdOrder;
    }
}
