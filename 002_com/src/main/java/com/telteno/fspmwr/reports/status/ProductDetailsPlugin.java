/*
 * Report plugin named "productdetails" that builds a ProductDetailsTable with a fixed three-column
 * layout. The sort column comes from the request parameters, and the oid dictionary comes from the
 * plugin base.
 */
package com.telteno.fspmwr.reports.status;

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
        // A new table is created for each request, so per-host state never carries over between
        // reports.
        return new ProductDetailsTable(getSortingColumn(params), getOidDictionary());
    }

    @Override
    public int getTableColumnCount(Parameters params)
    {
        return ProductDetailsTable.COLUMN_COUNT;
    }
}
