/*
 * Template for host reports built from status OID values. getTableColumnValues creates the
 * subclass's table and runs the SQL from makeSql with arguments from prepareQueryArgs. Each result
 * row goes to the table's processRow together with a find-host link, and noMoreDataAvailable is
 * called once all rows are in. makeSql and prepareQueryArgs are overridable hooks whose named
 * parameters must match each other. The last column is always treated as the find-host link
 * column.
 */
package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractTablePlugin;
import com.telteno.fspms.webreporting.reports.FindHostLink;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.springframework.jdbc.core.RowCallbackHandler;

public abstract
    class  AbstractHostsWithOidsTablePlugin
           <Row extends HostValuesTable.HostValues,
            Table extends HostValuesTable<Row>>
 extends AbstractTablePlugin {

    public TableData getTableColumnValues(long domainId, Parameters params)
            throws SQLException {

        Table table = createTableData(params);
        fillTable(table, domainId, params);
        // In HostValuesTable this sorts the collected rows by the sort column, so it must come
        // after every row has been added.
        table.noMoreDataAvailable();
        return table;
    }

    protected String makeSql() {
        return
            "SELECT d.id as host_id, "
            + "d.name as host_name, "
            + "d.host_identity as host_identity, "
            + "hp.display_name, "
            + "s.oid_id as status_oid_id, "
            + "s.value as status_value "
            + "FROM domain_tree AS d JOIN status AS s ON s.domain_id = d.id "
            + "JOIN host_properties AS hp ON hp.domain_id = d.id "
            + "WHERE node_path LIKE CONCAT (:node_path, '%') "
            + "AND oid_id IN (:oid_ids) ORDER BY host_id ASC";
    }

    protected void prepareQueryArgs(Table table, Long domainId,
            Map<String, Object> args) {
        args.put("node_path", getNodePath(domainId));
        // The OID ids are chosen by the table the subclass created, not by this class.
        args.put("oid_ids", table.getOidIds());
    }

    private void fillTable(final Table table, Long domainId,
            final Parameters params) {

        Map<String, Object> args = new HashMap<String, Object>();
        prepareQueryArgs(table, domainId, args);

        dbOperations.getNamedParameterJdbcOperations().query(
            makeSql(), args, (RowCallbackHandler) (ResultSet resultSet) -> {
                final long hostId = resultSet.getLong("host_id");
                final String hostName = resultSet.getString("host_name");
                final String hostIdentity = resultSet.getString("host_identity");
                final String displayName = resultSet.getString("display_name");
                final int statusOidId = resultSet.getInt("status_oid_id");
                final String statusValue = resultSet.getString("status_value");

                table.processRow(hostId, hostName, hostIdentity, displayName,
                        statusOidId, statusValue,
                        FindHostLink.getLink(Long.valueOf(hostId), params));
            });
    }

    @Override
    public abstract int getTableColumnCount(Parameters params);

    protected abstract Table createTableData(Parameters params);

    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getOptionalResourceString(getClass(), mode + "-title", locale);
    }

    public String getTableColumnHeaderType(Parameters params, int column) {
        // The find-host column gets a plain text header and every other column gets a link header.
        // For example, with a column count of 3, index 2 is the last.
        if (column == getLastColumnIndex(params)) {
            return "text";
        }
        return "link";
    }

    public String getTableColumnType(Parameters params, int column) {
        if (column == getLastColumnIndex(params)) {
            return "find-host-link";
        }
        return "text";
    }

    protected int getLastColumnIndex(Parameters params) {
        return getTableColumnCount(params) - 1;
    }

    public String[] getTableColumnHeaderNames(Parameters params) {
        return getColumnNamesAsSortingLinks(params);
    }
}
