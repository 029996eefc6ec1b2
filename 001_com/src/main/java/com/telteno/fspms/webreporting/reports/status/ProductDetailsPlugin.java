/*
 * Plugs ProductDetailsTable into the hosts-with-oids report framework as a three-column table,
 * passing the sorting column from the parameters and the plugin's oid dictionary.
 */
package com.telteno.fspms.webreporting.reports.status;

import org.apache.avalon.framework.parameters.Parameters;

public class ProductDetailsPlugin extends AbstractHostsWithOidsTablePlugin<ProductDetailsTable.ProductVersion, ProductDetailsTable>
{
  public static final String NAME = "productdetails";

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  protected ProductDetailsTable createTableData(Parameters params)
  {
    return new ProductDetailsTable(getSortingColumn(params), getOidDictionary());
  }

  @Override
  public int getTableColumnCount(Parameters params)
  {
    return ProductDetailsTable.COLUMN_COUNT;
  }
}
