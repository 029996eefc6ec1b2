/*
 * Builds one row per valid product version that a host reports, labelled with the product name and
 * version. Rows whose oid maps to no product, or whose version fails FscVersion validation, add
 * nothing. Besides adding rows, processTableRow tracks whether each host has at least one product
 * that protects hosts. Hosts seen only with non-protecting products are held back until
 * noMoreDataAvailable. That call adds a "not protected" row for each of them before the base class
 * finishes. The table asks for product version oids together with the management agent version
 * oids.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.db.OidDictionary;
import com.telteno.fspms.db.OidUtils;
import com.telteno.fspmwr.reports.status.product.ProductComponent;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ProductDetailsTable extends HostValuesTable<ProductDetailsTable.ProductVersion>
{
    /**
     * Column 0 comes from the base class, column 1 holds the product label, and column 2 holds the
     * find-host link.
     */
    public static final int COLUMN_COUNT = 3;

    private static final int PRODUCT_NAME_AND_VERSION_COLUMN_INDEX = 1;
    private static final int FIND_HOST_COLUMN_INDEX = 2;

    private final Collection<Integer> productOidIds;
    private final OidDictionary oidDictionary;
    /**
     * A host id is in at most one of these two collections. Marking a host as protected removes it
     * from the map, and a protected host is never added back, so the outcome does not depend on
     * the order of the input rows.
     */
    private final Set<Long> protectedHosts = new HashSet<>();
    private final Map<Long, String[]> notProtectedHosts = new HashMap<>();

    ProductDetailsTable(int sortColumn, OidDictionary oidDictionary)
    {
        super(COLUMN_COUNT, sortColumn);
        this.oidDictionary = oidDictionary;

        // The product oids and the management agent version oids are joined into one list; only
        // oids known to the dictionary yield ids.
        productOidIds = OidUtils.getOidIds(
            oidDictionary,
            FCollections.joinAsList(Product.getProductOids(), ProductComponent.MANAGEMENT_AGENT.getVersionOids()));
    }

    @Override
    public Collection<Integer> getTableSpecificOidIds()
    {
        return productOidIds;
    }

    @Override
    public void processTableRow(long hostId,
                                   String hostName,
                                   String hostIdentity,
                                   int oidId,
                                   String version,
                                   String findHostUrl)
    {
        String productOid = oidDictionary.mapIdToOid(IntegerUtils.asInteger(oidId));
        Product product = Product.getProductByVersionOid(productOid);

        if (product != null && FscVersion.isValidFscVersion(version))
        {
            // Example label: the product name, a space, and then the version, such as a name
            // followed by " 14.2".
            addRow(new ProductVersion(
                    hostId,
                    product.getName() + ' ' + version,
                    findHostUrl));

            // One protecting product is enough for a host to count as protected, even if it also
            // reports non-protecting products before or after.
            if (product.protectsHosts())
            {
                markAsDefinitelyProtected(hostId);
            }
            else if (!definitelyProtected(hostId))
            {
                markAsPossiblyNotProtected(hostId, hostName, findHostUrl);
            }
        }
    }

    private void markAsDefinitelyProtected(long hostId)
    {
        notProtectedHosts.remove(LongUtils.asLong(hostId));
        protectedHosts.add(LongUtils.asLong(hostId));
    }

    private boolean definitelyProtected(long hostId)
    {
        return protectedHosts.contains(LongUtils.asLong(hostId));
    }

    private void markAsPossiblyNotProtected(long hostId, String hostName, String findHostUrl)
    {
        // Re-marking the same host overwrites the stored name and URL with the latest ones.
        notProtectedHosts.put(LongUtils.asLong(hostId), new String[]{hostName, findHostUrl});
    }

    @Override
    public void noMoreDataAvailable()
    {
        // Must run before the super call so the extra rows are part of the data when the base
        // class completes.
        addNonProtectedHostsIfAny();
        super.noMoreDataAvailable();
    }

    private void addNonProtectedHostsIfAny()
    {
        for (Map.Entry<Long, String[]> entry : notProtectedHosts.entrySet())
        {
            Long hostId = entry.getKey();
            String[] nameAndFindHostUrl = entry.getValue();

            addRow(
                new ProductVersion(
                    hostId,
                    ResourceUtils.getResourceString("notProtected"),
                    nameAndFindHostUrl[1]));
        }
    }

    /**
     * One row per product installation: column 1 is the label, column 2 is the find-host link, and
     * other columns come from the base class.
     */
    final class ProductVersion extends AbstractHostValues
    {
        private final String productNameAndVersion;

        ProductVersion(long hostId, String productNameAndVersion, String findHostUrl)
        {
            super(hostId, findHostUrl);
            this.productNameAndVersion = productNameAndVersion;
        }

        @Override
        public String getColumn(int columnIndex)
        {
            if (columnIndex == PRODUCT_NAME_AND_VERSION_COLUMN_INDEX)
            {
                return productNameAndVersion;
            }

            return super.getColumn(columnIndex);
        }

        @Override
        protected int findHostColumnIndex()
        {
            return FIND_HOST_COLUMN_INDEX;
        }
    }
}
