/*
 * Lists the update and host pairs recorded as missing for the hosts under the given domain, one
 * row of six cells each, the first holding the time the missing update was recorded. The query
 * uses the same host name left joins and update columns as the installed updates report, filtered
 * only by the node path prefix. The rows are sorted in memory by the comparator chosen from the
 * request parameters.
 */
package com.telteno.fspms.webreporting.reports.updater;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractTablePlugin;
import com.telteno.fspms.webreporting.reports.ArrayTableData;
import com.telteno.fspms.webreporting.reports.FindHostLink;
import com.telteno.fspms.webreporting.reports.TableData;

import java.util.List;
import java.util.Locale;

import org.apache.avalon.framework.parameters.Parameters;

/**
 * Software updates missing from the hosts under a domain, one row per host and update: when the
 * host first reported it missing, host, update, product, severity and a link to the host.
 */
public class MissingUpdatesPlugin extends AbstractTablePlugin {

    public static final String NAME = "missingupdates";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public TableData getTableColumnValues(final long domainId, final Parameters params) {
        // Bind order: the three host name OID ids fill the joins' '?' marks, then the domain's
        // node path fills the LIKE prefix, so every host below that domain matches too.
        List<String[]> data = dbOperations.query(
                "SELECT msu.timestamp AS detected, " + UpdateRows.HOST_AND_UPDATE_COLUMNS
                        + "FROM missing_software_updates msu "
                        + "JOIN software_updates su ON su.id = msu.software_update_id "
                        + "JOIN domain_tree ON domain_tree.id = msu.computer_id "
                        + UpdateRows.HOST_NAME_JOINS
                        + "WHERE node_path LIKE CONCAT (?, '%')",
                (rs, i) -> new String[]{
                        formatDate(rs.getLong("detected")),
                        getHostName(rs),
                        UpdateRows.updateLabel(rs),
                        rs.getString("product_name"),
                        UpdateRows.severity(rs),
                        FindHostLink.getLink(rs.getLong("domain_tree_id"), params)},
                getOidDictionary().getKey(UpdateRows.HOST_NAME_OIDS[0]),
                getOidDictionary().getKey(UpdateRows.HOST_NAME_OIDS[1]),
                getOidDictionary().getKey(UpdateRows.HOST_NAME_OIDS[2]),
                getNodePath(domainId));

        // Sorting happens here, after the query, which is why the SQL has no ORDER BY.
        data.sort(getRowComparator(params));
        return new ArrayTableData(data.toArray(new String[0][]));
    }

    @Override
    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getResourceString("title", locale);
    }

    @Override
    public int getTableColumnCount(Parameters params) {
        // Equals the six cells per row built above; the date column is 0 and the host link column
        // is 5.
        return 6;
    }

    @Override
    public String[] getTableColumnHeaderNames(Parameters params) {
        return getColumnNamesAsSortingLinks(params);
    }

    @Override
    public String getTableColumnHeaderType(Parameters params, int col) {
        return "link";
    }

    @Override
    public String getTableColumnType(Parameters params, int col) {
        switch (col) {
        case 0:
            return "date";
        case 5:
            return "find-host-link";
        default:
            return "text";
        }
    }
}
