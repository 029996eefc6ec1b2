/*
 * Defines the hotfix details report on the shared host OID table plugin. It has three columns
 * backed by a HotfixDetailsTable, which receives the signed sorting column and the OID dictionary.
 */
package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.util.ResourceUtils;

import java.util.Locale;

import org.apache.avalon.framework.parameters.Parameters;

/** Report plugin for listing hotfix details. */
public class HotfixDetailsPlugin
          extends AbstractHostsWithOidsTablePlugin<
                HotfixDetailsTable.ProductsAndHotfixes, HotfixDetailsTable> {

    public static final String NAME = "hotfixdetails";

    public String getName() {
        return NAME;
    }

    protected HotfixDetailsTable createTableData(Parameters params) {
        return new HotfixDetailsTable(
                getSortingColumn(params), getOidDictionary());
    }

    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getOptionalResourceString(getClass(), mode + "-title", locale);
    }

    public int getTableColumnCount(Parameters params) {
        return 3;
    }

    public String[] getTableColumnHeaderNames(Parameters params) {
        return getColumnNamesAsSortingLinks(params);
    }

    public String getTableColumnType(Parameters params, int column) {
        // Column 1 is rendered as a link and the last column, index 2, as the find-host link;
        // column 0 stays text.
        if (column == 1) {
            return "link";
        }
        if (column == getLastColumnIndex(params)) {
            return "find-host-link";
        }
        return "text";
    }
}
