/*
 * Builds a per-host table of product component versions, one row per host with one column per
 * component in a fixed preferred order. Rows must arrive grouped by host, because a new row is
 * started whenever the incoming host id differs from that of the last row added. Each input row
 * carries a dictionary oid id. The id is turned back into an oid string, the string picks the
 * component, and the component's position in the preferred list picks the version slot. The
 * id-to-oid map is built once per table instance, and its keys are also the oid ids the table asks
 * for.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.fspms.db.OidUtils;
import com.telteno.fspmwr.WebReportingContext;
import com.telteno.fspmwr.reports.status.product.ProductComponent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class ProductComponentDetailsTable extends HostValuesTable<ProductComponentDetailsTable.ProductComponentVersions>
{
    /**
     * A component's position in this list is its slot in the versions array. Slot k is shown in
     * column k + 1, so ANTI_VIRUS fills column 1.
     */
    private static final List<ProductComponent> PREFERRED_PRODUCT_COMPONENTS_ORDER = Arrays.asList(
        ProductComponent.ANTI_VIRUS,
        ProductComponent.ANTI_SPYWARE,
        ProductComponent.MSEXCHANGE_AGENT,
        ProductComponent.INTERNET_SHIELD,
        ProductComponent.EMAIL_SCANNING,
        ProductComponent.WEB_TRAFFIC_SCANNING,
        ProductComponent.BROWSING_PROTECTION,
        ProductComponent.SYSTEM_CONTROL,
        ProductComponent.AUTOMATIC_UPDATE_AGENT,
        ProductComponent.MANAGEMENT_AGENT);

    /**
     * Maps dictionary ids to the version oid strings of every product component; only oids the
     * dictionary knows can appear as keys.
     */
    private final Map<Integer,String> productComponentOids = OidUtils.getIdToOidMap(
            WebReportingContext.getOidDictionary(),
            ProductComponent.getProductOids());

    ProductComponentDetailsTable(int columnCount, int sortColumn)
    {
        super(columnCount, sortColumn);
    }

    @Override
    public Collection<Integer> getTableSpecificOidIds()
    {
        return productComponentOids.keySet();
    }

    @Override
    public void processTableRow(long hostId,
                                   String hostName,
                                   String hostIdentity,
                                   int oidId,
                                   String version,
                                   String findHostUrl)
    {
        // A change of host id starts a fresh row sized from the table's column count; later rows
        // for that host fill that same row.
        if (newHost(hostId))
        {
            addRow(new ProductComponentVersions(hostId, findHostUrl, getColumnCount()));
        }

        // The oid string is needed twice: to find the component, and to let that component derive
        // the version text it reports.
        String oid = productComponentOids.get(IntegerUtils.asInteger(oidId));
        ProductComponent productComponent = ProductComponent.getProductComponentByVersionOid(oid);

        // Example: INTERNET_SHIELD is at index 3, so its version is stored in versions[3] and
        // rendered in column 4.
        int versionIndex = PREFERRED_PRODUCT_COMPONENTS_ORDER.indexOf(productComponent);

        getLastRow().setVersion(
                versionIndex,
                productComponent.getSpecificVersion(oid, version));
    }

    private boolean newHost(long hostId)
    {
        // Only the last row is compared, so if a host id reappeared after another host it would
        // get a second row.
        return getRowCount() == 0 || getLastHostId() != hostId;
    }

    /**
     * One host's row: column 0 and the last column come from the base class, and every column in
     * between shows a component version.
     */
    final class ProductComponentVersions extends AbstractHostValues
    {
        private final String[] versions;
        private final int findHostColumnIndex;

        ProductComponentVersions(long hostId, String findHostUrl, int columnCount)
        {
            super(hostId, findHostUrl);
            // With columnCount 12, the find-host link goes to column 11 and versions gets 10 slots
            // for columns 1 to 10.
            findHostColumnIndex = columnCount - 1;
            versions = new String[columnCount - 2];
            // Components the host never reports stay as empty strings, so they render as blank
            // cells rather than null.
            Arrays.fill(versions, "");
        }

        @Override
        public String getColumn(int columnIndex)
        {
            // Columns strictly between 0 and the find-host column map to versions[columnIndex -
            // 1]; the rest are delegated.
            if (columnIndex > 0 && columnIndex < findHostColumnIndex)
            {
                return versions[columnIndex - 1];
            }

            return super.getColumn(columnIndex);
        }

        @Override
        protected int findHostColumnIndex()
        {
            return findHostColumnIndex;
        }

        void setVersion(int versionIndex, String version)
        {
            this.versions[versionIndex] = version;
        }
    }
}
