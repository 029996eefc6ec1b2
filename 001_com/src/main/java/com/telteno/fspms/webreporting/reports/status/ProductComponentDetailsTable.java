/*
 * Collects per-host product component versions into rows whose middle cells come from a fixed-size
 * version array. Each status value is mapped from oid id to oid, then to its ProductComponent, and
 * written into the slot given by that component's position in PREFERRED_PRODUCT_COMPONENTS_ORDER.
 * A new row starts whenever the host id differs from the last row's, so values must arrive grouped
 * by host. Slots that receive no value stay empty strings.
 */
package com.telteno.fspms.webreporting.reports.status;

import com.telteno.fspms.oid.OidUtils;
import com.telteno.fspms.webreporting.WebReportingAccessor;
import com.telteno.fspms.webreporting.reports.status.product.ProductComponent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class ProductComponentDetailsTable extends HostValuesTable<ProductComponentDetailsTable.ProductComponentVersions>
{

  private final Map<Integer, String> productComponentOids;

  private static final List<ProductComponent> PREFERRED_PRODUCT_COMPONENTS_ORDER = Arrays.asList(ProductComponent.ANTI_VIRUS,
      ProductComponent.ANTI_SPYWARE, ProductComponent.MSEXCHANGE_AGENT, ProductComponent.INTERNET_SHIELD,
      ProductComponent.EMAIL_SCANNING, ProductComponent.WEB_TRAFFIC_SCANNING, ProductComponent.BROWSING_PROTECTION,
      ProductComponent.SYSTEM_CONTROL, ProductComponent.AUTOMATIC_UPDATE_AGENT, ProductComponent.MANAGEMENT_AGENT);

  ProductComponentDetailsTable(int columnCount, int sortColumn)
  {
    super(columnCount, sortColumn);
    // Maps oid id to oid for the component version oids; its key set is also the list of ids the
    // table requests.
    productComponentOids = OidUtils.getIdToOidMap(WebReportingAccessor.getOidRepository().getOidDictionary(),
        ProductComponent.getProductOids());
  }

  @Override
  public Collection<Integer> getTableSpecificOidIds()
  {
    return productComponentOids.keySet();
  }

  @Override
  public void processTableRow(long hostId, String hostName, String hostIdentity, int oidId, String version, String findHostUrl)
  {
    if (newHost(hostId))
      addRow(new ProductComponentVersions(hostId, findHostUrl, getColumnCount()));
    String oid = productComponentOids.get(oidId);
    ProductComponent productComponent = ProductComponent.getProductComponentByVersionOid(oid);
    // The slot follows the preferred order, not the enum order; for example ANTI_SPYWARE is at
    // index 1 and shows in column 2.
    int versionIndex = PREFERRED_PRODUCT_COMPONENTS_ORDER.indexOf(productComponent);
    // A later value for the same component overwrites the earlier one in that slot.
    getLastRow().setVersion(versionIndex, productComponent.getSpecificVersion(oid, version));
  }

  private boolean newHost(long hostId)
  {
    return getRowCount() == 0 || getLastHostId() != hostId;
  }

  final class ProductComponentVersions extends AbstractHostValues
  {
    private final String[] versions;

    private final int findHostColumnIndex;

    ProductComponentVersions(long hostId, String findHostUrl, int columnCount)
    {
      super(hostId, findHostUrl);
      // With columnCount 12 the array has 10 slots for columns 1 to 10, and column 11 is the
      // find-host link.
      findHostColumnIndex = columnCount - 1;
      versions = new String[columnCount - 2];
      Arrays.fill(versions, "");
    }

    @Override
    public String getColumn(int columnIndex)
    {
      // Column 0 and the find-host column fall through to the base row.
      if (columnIndex > 0 && columnIndex < findHostColumnIndex)
        return versions[columnIndex - 1];
      else
        return super.getColumn(columnIndex);
    }

    @Override
    protected int findHostColumnIndex()
    {
      return findHostColumnIndex;
    }

    void setVersion(int versionIndex, String version)
    {
      versions[versionIndex] = version;
    }

  }

}
