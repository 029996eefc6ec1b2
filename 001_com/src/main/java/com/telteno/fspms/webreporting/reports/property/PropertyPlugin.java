/*
 * Builds the host property report table for every host under a domain's node path. A first query
 * joins host, connection, property and status rows for the OIDs that the requested columns need.
 * It streams them into a PropertyTable, which merges them into one row per host. When scan columns
 * are requested, a second query writes each host's latest report time and description into those
 * same rows. Rows without host-specific data are then dropped, and the table is sorted by the
 * requested column. The selected columns are parsed again from the "columns" parameter on every
 * call, so column count, names and types all follow that one string.
 */
package com.telteno.fspms.webreporting.reports.property;

import com.telteno.common.util.FCollections;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.parameters.Parameters;

/** Plugin for getting Host properties. */
public class PropertyPlugin extends AbstractTablePlugin {

    public static final String NAME = "property";

    public String getName() {
        return NAME;
    }

    /**
     * Returns the table contents
     * @return The sorted table contents
     */
    public TableData getTableColumnValues(long domainId, Parameters
            reportParameters) throws SQLException {
        final List<PropertyColumn> columns = getTableColumns(reportParameters);
        PropertyTable propertyTable = createPropertyTable(columns,
            reportParameters);
        String nodePath = getNodePath(domainId);

        // The ORDER BY domain_id is required because PropertyTable merges consecutive rows with
        // the same domain_id into one table row; unordered results would split a host into several
        // rows. Each status OID yields its own result row, which is why one host arrives as many
        // rows.
        dbOperations.getNamedParameterJdbcOperations().query("SELECT d.name "
                + "AS host_name, d.host_identity AS host_identity, d.id AS "
                + "domain_id, p.display_name, oid, s.value AS status_value, "
                + "c.last_connection_time "
                + "FROM domain_tree d JOIN host_connection_info c ON "
                    + "d.id = c.domain_id JOIN host_properties p ON "
                    + "d.id = p.domain_id JOIN status s ON d.id = "
                    + "s.domain_id JOIN oid_dictionary o ON o.id = s.oid_id "
                + "WHERE node_path LIKE CONCAT(:node_path, '%') "
                + "AND oid_id IN (:oid_ids) ORDER BY domain_id ASC",
            FCollections.asMap(
                FCollections.entry("node_path", nodePath),
                FCollections.entry("oid_ids",
                    FCollections.normalizeNullOrEmptyToNull(getOidIds(
                        getColumnOids(columns))))),
            propertyTable);

        // This runs only after the first query has filled the table, because
        // getLastScanInfoUpdater indexes the rows that exist when it is called, so hosts missing
        // from the first query get no scan info. It is skipped entirely when neither scan column
        // was requested.
        if (columns.contains(PropertyColumn.LastScanTime)
                || columns.contains(PropertyColumn.LastScanDescription)) {
            dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT report_domain_id, report_last_time, oid_id AS "
                    + "report_source, "
                + "description as report_description FROM "
                + "("
                + "     SELECT domain_id AS report_domain_id, MAX(time) "
                        + "report_last_time"
                + "     FROM reports"
                + "     GROUP BY domain_id"
                + ") as rt "
                + "JOIN reports AS r "
                + "    ON r.domain_id = rt.report_domain_id "
                + "AND r.time = rt.report_last_time "
                + "JOIN domain_tree AS d "
                + "    ON d.id = report_domain_id "
                + "WHERE node_path LIKE CONCAT(:node_path, '%') ",
                FCollections.asMap(FCollections.entry("node_path", nodePath)),
                propertyTable.getLastScanInfoUpdater());
        }

        // This is done after the scan info is merged, so a host whose only non-default data is a
        // last scan time or description is kept.
        propertyTable.removeEmptyRows();

        return sortTable(propertyTable, reportParameters, columns);
    }

    protected PropertyTable createPropertyTable(
            final List<PropertyColumn> columns, Parameters parameters) {
        return new PropertyTable(columns, parameters);
    }

    /**
     * Apply sorting to contents of given table
     * @param propertyTable Table contents to be sorted
     * @param params Plugin parameters
     * @param columns Columns to be included
     * @return Sorted table contents
     */
    private TableData sortTable(PropertyTable propertyTable, Parameters params,
            List<PropertyColumn> columns) {

        // The sorting column is used as a signed, one-based index into the selected columns. For
        // example, -2 sorts by columns.get(1) descending, and 3 sorts by columns.get(2) ascending.
        int sortingColumn = getSortingColumn(params);

        propertyTable.sortByColumn(
                columns.get(Math.abs(sortingColumn) - 1),
                sortingColumn > 0);

        return propertyTable;
    }

    /** @return the oids needed by the given columns */
    private String[] getColumnOids(List<PropertyColumn> columns) {

        // A set is used so that an OID shared by several columns is queried only once.
        Set<String> oids = new HashSet<String>();
        for (PropertyColumn column : columns) {
            oids.addAll(column.getOidKeysIfAny());
        }

        return oids.toArray(new String[0]);
    }

    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getOptionalResourceString(mode + "-title", locale);
    }

    public int getTableColumnCount(Parameters params) {
        return getTableColumns(params).size();
    }

    public String[] getTableColumnHeaderNames(Parameters params) {
        return getColumnNamesAsSortingLinks(params);
    }

    protected String getColumnName(Parameters params, int columnIndex) {
        return getTableColumns(params).get(columnIndex).getName();
    }

    public String getTableColumnHeaderType(Parameters parameters, int col) {
        return "link";
    }

    public String getTableColumnType(Parameters params, int col) {
        PropertyColumn column = getTableColumns(params).get(col);
        // Only these two columns have fixed types; every other column falls through the switch and
        // is typed by whether it holds a date.
        switch (column) {
            case VirusDefinitionsUpdateDelta:
                return "number";
            case FindHostLink:
                return "find-host-link";
        }
        if (column.isDate()) {
            return "date";
        } else {
            return "text";
        }
    }

    private List<PropertyColumn> getTableColumns(Parameters params) {
        // An absent "columns" parameter is passed on as an empty string.
        return PropertyColumn.getColumnsByNames(
            params.getParameter("columns", ""));
    }
}
