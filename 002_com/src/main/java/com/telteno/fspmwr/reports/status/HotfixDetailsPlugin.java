/*
 * Hotfix details report that plugs HotfixDetailsTable into the shared host/OID query, giving three
 * columns: host, installed products with hotfixes, and a find-host link.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.util.ResourceUtils;

import org.apache.avalon.framework.parameters.Parameters;

public class HotfixDetailsPlugin extends AbstractHostsWithOidsTablePlugin<HotfixDetailsTable.ProductsAndHotfixes, HotfixDetailsTable> {

    public static final String NAME = "hotfixdetails";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected HotfixDetailsTable createTableData(final Parameters params) {
        return new HotfixDetailsTable(getSortingColumn(params), getOidDictionary());
    }

    public String getTitle(final Parameters params, final String mode) {
        return ResourceUtils.getOptionalResourceString(getClass(), mode + "-title");
    }

    public int getTableColumnCount(final Parameters params) {
        return HotfixDetailsTable.COLUMN_COUNT;
    }

    public String[] getTableColumnHeaderNames(final Parameters params) {
        return getColumnNamesAsSortingLinks(params);
    }

    /**
     * Column 1 holds generated HTML and the last column holds the find-host link, so both are
     * rendered as links, while the host name column is text.
     */
    public String getTableColumnType(final Parameters params, final int column) {
        if (column == HotfixDetailsTable.PRODUCTS_AND_HOTFIXES_COLUMN_INDEX) {
            return "link";
        } else if (column == getLastColumnIndex(params)) {
            return "link";
        } else {
            return "text";
        }
    }

}
