/*
 * Runs the generic property report. It reads the chosen columns from the "columns" parameter,
 * queries status values for every host under a domain, and lets PropertyTable build one row per
 * host. It then drops rows without data and sorts by the requested column. The header, type and
 * count methods parse the same parameter again, so every method sees one column order.
 */
package com.telteno.fspmwr.reports.property;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspmwr.reports.AbstractTablePlugin;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.parameters.Parameters;

public class PropertyPlugin extends AbstractTablePlugin {

    public static final String NAME = "property";

    public String getName() {
        return "property";
    }

    public TableData getTableColumnValues(final Long domainId, final Parameters params) throws SQLException {
        final List<PropertyColumn> columns = getTableColumns(params);
        // Subclasses can swap the table through createPropertyTable to change how empty rows are
        // removed.
        final PropertyTable propertyTable = createPropertyTable(columns, params);

        // OIDs to retrieve
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("node_path", getNodePath(domainId));
        args.put("oid_ids", getOidIdsIfAny(getColumnOids(columns)));

        // The table is the row callback. ORDER BY domain_id is required because PropertyTable
        // starts a new row each time domain_id changes, so unordered results would split one host
        // into several rows.
        dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT domain_tree.name as host_name, domain_tree.host_identity AS host_identity, domain_tree.id AS domain_id, oid, status.value as status_value, domain_tree.last_connection_time " +
                        "FROM status " +
                        "JOIN domain_tree ON domain_tree.id = status.domain_id " +
                        "            JOIN oid_dictionary ON oid_dictionary.id = status.oid_id " +
                        "WHERE node_path LIKE CONCAT (:node_path, '%') AND oid_id IN (:oid_ids) ORDER BY domain_id ASC",
                args,
                propertyTable
        );

        // This runs before sorting because the sort stores indices into the row list.
        propertyTable.removeEmptyRows();

        return sortTable(propertyTable, params, columns);
    }

    protected PropertyTable createPropertyTable(final List<PropertyColumn> columns, final Parameters params) {
        return new PropertyTable(columns, params);
    }

    private TableData sortTable(PropertyTable propertyTable, Parameters params, List<PropertyColumn> columns) {
        int sortingColumn = getSortingColumn(params);
        // The sorting column is 1-based and signed: a positive value sorts ascending, a negative
        // one descending. For example, -2 sorts columns.get(1) descending.
        propertyTable.sortByColumn(columns.get(Math.abs(sortingColumn) - 1), sortingColumn > 0);
        return (TableData) propertyTable;
    }

    /**
     * Collects the union of all selected columns' OIDs; the set merges duplicates.
     */
    private String[] getColumnOids(List<PropertyColumn> columns) {
        Set<String> oids = new HashSet<String>();
        for (PropertyColumn column : columns) {
            oids.addAll(column.getOidKeysIfAny());
        }

        return oids.toArray(new String[oids.size()]);
    }

    public String getTitle(final Parameters params, final String mode) {
        return ResourceUtils.getOptionalResourceString(mode + "-title");
    }

    public int getTableColumnCount(Parameters params) {
        return getTableColumns(params).size();
    }

    public String[] getTableColumnHeaderNames(Parameters params) {
        return getColumnNamesAsSortingLinks(params);
    }

    protected String getColumnName(Parameters params, int idx) {
        return getTableColumns(params).get(idx).getName();
    }

    public String getTableColumnHeaderType(Parameters parameters, int col) {
        return "link";
    }

    /**
     * Only the delta column is typed as a number and the host link as a link; all other columns,
     * including dates, are text.
     */
    public String getTableColumnType(Parameters params, int col) {

        PropertyColumn column = getTableColumns(params).get(col);
        switch (column) {
            case VirusDefinitionsUpdateDelta:
                return "number";
            case FindHostLink:
                return "link";
            default:
                return "text";
        }
    }

    private List<PropertyColumn> getTableColumns(final Parameters params) {
        // With no parameter, the default "" gives an empty column list.
        return PropertyColumn.getColumnsByNames(params.getParameter("columns", ""));
    }
}
