/*
 * Report plugin that yields one row per host with one version column per product component, a host
 * column first and an unnamed last column. makeSql selects status values for every host under a
 * domain's node path, restricted to the table's oid ids and ordered by host id so each host's
 * values arrive together, as the table's row grouping needs. prepareQueryArgs binds those two
 * parameters, and the column count and headers are derived from ProductComponent.values().
 */
package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.status.product.ProductComponent;

import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class ProductComponentDetailsPlugin extends AbstractHostsWithOidsTablePlugin<ProductComponentDetailsTable.ProductComponentVersions, ProductComponentDetailsTable>
{
  public static final String NAME = "productcomponentdetails";

  @Override
  protected String makeSql()
  {
    return "SELECT d.id host_id, d.name host_name, d.host_identity host_identity, hp.display_name display_name, s.oid_id status_oid_id, s.value status_value"
        + " FROM domain_tree d"
        + " JOIN status s ON d.id = s.domain_id"
        + " JOIN host_properties hp ON d.id = hp.domain_id"
        + " WHERE d.node_path LIKE CONCAT (:node_path, '%')"
        + " AND s.oid_id IN (:oid_ids)"
        + " ORDER BY d.id ASC";
  }

  @Override
  protected void prepareQueryArgs(ProductComponentDetailsTable table, Long domainId, Map<String, Object> args)
  {
    // node_path is matched as a prefix, so the domain and all hosts below it are included.
    args.put("node_path", getNodePath(domainId));
    args.put("oid_ids", table.getOidIds());
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  protected ProductComponentDetailsTable createTableData(Parameters params)
  {
    return new ProductComponentDetailsTable(getTableColumnCount(params), getSortingColumn(params));
  }

  @Override
  public int getTableColumnCount(Parameters params)
  {
    // One host column, one column per component and a trailing column; with 10 components this
    // gives 12 columns, the last at index 11.
    return 2 + ProductComponent.values().length;
  }

  @Override
  protected String getColumnName(Parameters params, int columnIndex)
  {
    if (columnIndex == 0)
      return ResourceUtils.getResourceString("table-column-host");
    else if (columnIndex == getLastColumnIndex(params))
      return "";
    else
    {
      // Header indexes are shifted by one past the host column, so column 1 names component 0.
      String componentName = ProductComponent.values()[columnIndex - 1].getName();
      return ResourceUtils.getResourceString("table-column-version", componentName);
    }
  }

}
