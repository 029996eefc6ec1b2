/*
 * Product component version report with a column per ProductComponent, placed between the host
 * name column and a trailing find-host link column. It replaces the base query with one that lacks
 * the exchange/security exclusion.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspmwr.reports.status.product.ProductComponent;

import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class ProductComponentDetailsPlugin extends AbstractHostsWithOidsTablePlugin<ProductComponentDetailsTable.ProductComponentVersions, ProductComponentDetailsTable> {

    public static final String NAME = "productcomponentdetails";

    protected String makeSql() {
        return "SELECT " +
                "domain_tree.id as host_id, " +
                "domain_tree.name as host_name, " +
                "domain_tree.host_identity as host_identity, " +
                "status.oid_id as status_oid_id, " +
                "status.value as status_value " +
                "  FROM domain_tree JOIN status ON status.domain_id = domain_tree.id " +
                "  WHERE node_path LIKE CONCAT (:node_path, '%') AND oid_id IN (:oid_ids) " +
                " ORDER BY host_id ASC";
    }

    /**
     * Binds only node_path and oid_ids, the two parameters this class's makeSql names.
     */
    protected void prepareQueryArgs(final ProductComponentDetailsTable table, final Long domainId, final Map<String, Object> args) {
        args.put("node_path", getNodePath(domainId));
        args.put("oid_ids", table.getOidIds());
    }

    public String getName() {
        return NAME;
    }

    @Override
    protected ProductComponentDetailsTable createTableData(final Parameters params) {
        return new ProductComponentDetailsTable(getTableColumnCount(params), getSortingColumn(params));
    }

    public int getTableColumnCount(final Parameters params) {
        // The count is the host column, one column per component and the link column: with 3
        // components the table has 5 columns, indices 0 to 4.
        return 2 + ProductComponent.values().length;
    }

    @Override
    protected String getColumnName(final Parameters params, final int columnIndex) {
        // Column 0 is the host and the last column is the find-host link with an empty header.
        // Column i in between names component i - 1, so column 2 maps to the second
        // ProductComponent value.
        if (columnIndex == 0) {
            return ResourceUtils.getResourceString("table-column-host");
        } else if (columnIndex == getLastColumnIndex(params)) {
            return "";
        } else {
            final String componentName = ProductComponent.values()[columnIndex - 1].getName();
            return ResourceUtils.getResourceString("table-column-version", new Object[]{componentName});
        }
    }

}
