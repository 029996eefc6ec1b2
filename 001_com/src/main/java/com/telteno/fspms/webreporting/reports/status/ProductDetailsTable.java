/*
 * Lists one row per valid product version found on a host, then adds a not-protected row for each
 * host where no protecting product was seen. Rows are added for every recognised value, so a host
 * can have several rows. Two collections track protection per host: a protecting product puts the
 * host in protectedHosts and removes any pending entry, while a non-protecting product records the
 * host as pending only if it is not already protected. Pending hosts become rows in
 * noMoreDataAvailable, so that call must come after all values are processed; their order follows
 * HashMap iteration.
 */
package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.util.FCollections;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.oid.OidUtils;
import com.telteno.fspms.webreporting.reports.status.product.ProductComponent;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;

final class ProductDetailsTable extends HostValuesTable<ProductDetailsTable.ProductVersion>
{

  public final static int COLUMN_COUNT = 3;

  private static final int PRODUCT_NAME_AND_VERSION_COLUMN_INDEX = 1;

  private static final int FIND_HOST_COLUMN_INDEX = 2;

  private final Collection<Integer> productOidIds;

  private final BidiMap<Integer, String> oidDictionary;

  private final Set<Long> protectedHosts = new HashSet<Long>();

  private final Map<Long, String[]> notProtectedHosts = new HashMap<Long, String[]>();

  ProductDetailsTable(int sortColumn, BidiMap<Integer, String> oidDictionary)
  {
    super(COLUMN_COUNT, sortColumn);
    this.oidDictionary = oidDictionary;
    // Management agent version oids are requested besides the product component oids.
    productOidIds = OidUtils.getOidIds(oidDictionary, FCollections.joinAsList(Product.getProductComponentOids(),
        ProductComponent.MANAGEMENT_AGENT.getVersionOids()));
  }

  @Override
  public Collection<Integer> getTableSpecificOidIds()
  {
    return productOidIds;
  }

  @Override
  public void processTableRow(long hostId, String hostName, String hostIdentity, int versionOidId, String version,
                              String findHostUrl)
  {
    String productOid = oidDictionary.get(versionOidId);
    Product product = Product.getProductByVersionOid(productOid);

    // Unknown oids and invalid versions add no row and leave protection tracking unchanged, so a
    // host with only such values does not appear.
    if (product != null && FscVersion.isValidFscVersion(version))
    {
      addRow(new ProductVersion(hostId, product.getName() + " " + version, findHostUrl));
      // The policy manager proxy counts as protecting even though it is tested separately from
      // protectsHosts.
      if (product.protectsHosts() || product == Product.POLICY_MANAGER_PROXY)
        markAsDefinitelyProtected(hostId);
      else if (!definitelyProtected(hostId))
        markAsPossiblyNotProtected(hostId, hostName, findHostUrl);
    }
  }

  private void markAsDefinitelyProtected(long hostId)
  {
    notProtectedHosts.remove(hostId);
    protectedHosts.add(hostId);
  }

  private boolean definitelyProtected(long hostId)
  {
    return protectedHosts.contains(hostId);
  }

  private void markAsPossiblyNotProtected(long hostId, String hostName, String findHostUrl)
  {
    // A repeat put just overwrites the entry; index 1 holds the find-host URL read when the
    // pending rows are added.
    notProtectedHosts.put(hostId, new String[]{hostName, findHostUrl});
  }

  @Override
  public void noMoreDataAvailable()
  {
    // Pending hosts become rows here, before the base class's own end-of-data handling runs.
    addNonProtectedHostsIfAny();
    super.noMoreDataAvailable();
  }

  private void addNonProtectedHostsIfAny()
  {
    for (Map.Entry<Long, String[]> entry : notProtectedHosts.entrySet())
    {
      long hostId = entry.getKey();
      String[] nameAndFindHostUrl = entry.getValue();
      addRow(new ProductVersion(hostId, ResourceUtils.getResourceString("notProtected"), nameAndFindHostUrl[1]));
    }
  }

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
        return productNameAndVersion;
      return super.getColumn(columnIndex);
    }

    @Override
    protected int findHostColumnIndex()
    {
      return FIND_HOST_COLUMN_INDEX;
    }

  }

}
