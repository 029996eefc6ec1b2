package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.util.IntList;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.BidiMap;

/**
 * The purpose of this class is to determine position of a product based on product version OID id and
 * product version string.
 */
final class ProductsOrder {
    /**
     * Negative ids cannot collide with dictionary keys and are also written literally into the SQL
     * of ProductSummaryPlugin.
     */
    static final int NEW_HOSTS_PRODUCT_OID_ID = -1;
    static final int OTHER_PRODUCTS_PRODUCT_OID_ID = -2;

    private static final List<Product> PREFERRED_PRODUCT_ORDER = Arrays.asList(
        Product.CLIENT_SECURITY,
        Product.CLIENT_SECURITY_PREMIUM,
        Product.CLIENT_SECURITY_MAC,
        Product.ANTI_VIRUS_FOR_WORKSTATIONS,
        Product.SERVER_SECURITY,
        Product.SERVER_SECURITY_PREMIUM,
        Product.EMAIL_AND_SERVER_SECURITY,
        Product.EMAIL_AND_SERVER_SECURITY_PREMIUM,
        Product.INTERNET_GATEKEEPER,
        Product.LINUX_SECURITY_64,
        Product.LINUX_SECURITY,
        Product.POLICY_MANAGER_PROXY,
        Product.ATLANT,
        Product.ATLANT_PREMIUM,
        Product.ATLANT_FOR_VIRTUAL_ENVIRONMENTS,
        Product.SCANNING_AND_REPUTATION_SERVER
    );

    private final BidiMap<Integer,String> oidDictionary;
    /**
     * Built lazily on the first call and cached for the life of this instance, since the
     * dictionary is not expected to change meanwhile.
     */
    private List<Integer> preferredOidIdOrder;

    private final IntList versionOidIds = new IntList();
    private final List<String> versions = new ArrayList<String>();

    ProductsOrder(final BidiMap<Integer,String> oidDictionary) {
        this.oidDictionary = oidDictionary;
    }

    /**
     * Gets the insertion index for a product and inserts the product values in internal lists.
     *
     * @param newVersionOidId The products version oid id
     * @param version The products version
     * @return The insertion index of the product
     */
    public int getInsertionIndex(final int newVersionOidId, final String version) {
        // Both lists must stay parallel. Each call inserts into both at the same index.
        AssertUtils.checkParam(versionOidIds.size() == versions.size());
        
        List<Integer> preferredOidIdOrder = getPreferredOidIdOrder();

        int i = 0;

        // skip products that precede the new one in the preferred order
        for (Integer oidIdToSkip : preferredOidIdOrder.subList(0, preferredOidIdOrder.indexOf(newVersionOidId))) {
            for (; i < versionOidIds.size(); i++) {
                if (versionOidIds.getInt(i) != oidIdToSkip.intValue()) { // product with specific oid_id is ended
                    break;
                }
            }
        }

        // skip entries of the same product with same or earlier version
        for (; i < versionOidIds.size(); i++) {
            // Versions are compared as case-insensitive strings, so "10.0" sorts before "9.0".
            if (versionOidIds.getInt(i) != newVersionOidId // next product
                    || versions.get(i).compareToIgnoreCase(version) > 0) { // same product but with later version
                break;
            }
        }

        versionOidIds.add(i, newVersionOidId);
        versions.add(i, version);
        return i;
    }

    private List<Integer> getPreferredOidIdOrder() {
        if (preferredOidIdOrder == null) {
            // The capacity is the listed products plus spare slots for the two synthetic ids.
            final IntList preferredOidIdOrder = new IntList(PREFERRED_PRODUCT_ORDER.size() + 1 + 2);
            for (Product product : PREFERRED_PRODUCT_ORDER) {
                ComponentOid versionOid = product.getVersionOid();
                final Integer versionOidId = oidDictionary.getKey(versionOid.getFullCode());
                if (versionOidId != null) {// skip products whose version OID is not in the dictionary
                    preferredOidIdOrder.add(versionOidId);
                }
            }
            // Other products come after all listed products, and new hosts come last.
            preferredOidIdOrder.add(OTHER_PRODUCTS_PRODUCT_OID_ID);
            preferredOidIdOrder.add(NEW_HOSTS_PRODUCT_OID_ID);
            this.preferredOidIdOrder = preferredOidIdOrder;
        }
        return preferredOidIdOrder;
    }
}
