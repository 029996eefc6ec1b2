/*
 * Builds a host status table for a domain by running one SQL query over the domain's subtree and
 * feeding each result row to a table object supplied by the subclass. getTableColumnValues creates
 * the table. fillTable binds the query arguments and streams rows into table.processRow, and
 * noMoreDataAvailable then sorts the collected rows. The query orders rows by host id, so all rows
 * of one host arrive together. Subclasses choose the row and table types and the column count, and
 * may replace the SQL together with its arguments.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspmwr.reports.AbstractTablePlugin;
import com.telteno.fspmwr.reports.FindHostLink;
import com.telteno.fspmwr.reports.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.springframework.jdbc.core.RowCallbackHandler;

public abstract class AbstractHostsWithOidsTablePlugin<Row extends HostValuesTable.HostValues, Table extends HostValuesTable<Row>> extends AbstractTablePlugin {

    @Override
    public TableData getTableColumnValues(final Long domainId, final Parameters params) throws SQLException {
        // A new table is needed per call because it accumulates rows, and sorting must wait until
        // fillTable has delivered every row.
        final Table table = createTableData(params);
        fillTable(table, domainId, params);
        table.noMoreDataAvailable();
        return table;
    }

    protected String makeSql() {
        // The node_path LIKE prefix match selects the domain and every node beneath it. The NOT
        // EXISTS condition drops a host's exchange-product version row when the same host also has
        // an email-and-server-security version value that is_valid_fsc_version accepts, so only
        // one of the two is reported. Ordering by host_id keeps each host's rows adjacent.
        return "SELECT " +
                "domain_tree.id as host_id, " +
                "domain_tree.name as host_name, " +
                "domain_tree.host_identity as host_identity, " +
                "status.oid_id as status_oid_id, " +
                "status.value as status_value " +
                "  FROM domain_tree JOIN status ON status.domain_id = domain_tree.id " +
                "  WHERE node_path LIKE CONCAT (:node_path, '%') AND oid_id IN (:oid_ids) " +
                " AND (status.oid_id <> :av4ex_oid_id OR NOT EXISTS (SELECT * FROM status AS st WHERE st.domain_id = status.domain_id AND st.oid_id = :ess_oid_id AND is_valid_fsc_version(st.value)))" +
                "  ORDER BY host_id ASC";
    }

    /**
     * Must bind exactly the named parameters used by makeSql, so a subclass that overrides one has
     * to override the other.
     */
    protected void prepareQueryArgs(final Table table, final Long domainId, final Map<String, Object> args) {
        args.put("node_path", getNodePath(domainId));
        args.put("oid_ids", table.getOidIds());
        String FULL_CODE_ANTI_VIRUS_FOR_MS_EXCHANGE = Product.ANTI_VIRUS_FOR_MS_EXCHANGE.getVersionOid().getFullCode();
        String FULL_CODE_EMAIL_AND_SERVER_SECURITY = Product.EMAIL_AND_SERVER_SECURITY.getVersionOid().getFullCode();
        // Gets the numeric OID ids of both product version codes from oidDictionary, so they can
        // be bound to :av4ex_oid_id and :ess_oid_id.
        Map<String, Integer> map = oidDictionary.registerNewOids(Arrays.asList(FULL_CODE_ANTI_VIRUS_FOR_MS_EXCHANGE, FULL_CODE_EMAIL_AND_SERVER_SECURITY));
        args.put("av4ex_oid_id", map.get(FULL_CODE_ANTI_VIRUS_FOR_MS_EXCHANGE));
        args.put("ess_oid_id", map.get(FULL_CODE_EMAIL_AND_SERVER_SECURITY));
    }

    private void fillTable(final Table table, final Long domainId, final Parameters params) {
        final Map<String, Object> args = new HashMap<String, Object>();
        prepareQueryArgs(table, domainId, args);

        // Each result row is handed on at once, together with a find-host link built from the host
        // id and the request parameters.
        dbOperations.getNamedParameterJdbcOperations().query(makeSql(),
                args, new RowCallbackHandler() {
                    public void processRow(final ResultSet resultSet) throws SQLException {
                        final long hostId = resultSet.getLong("host_id");
                        final String hostName = resultSet.getString("host_name");
                        final String hostIdentity = resultSet.getString("host_identity");
                        final int statusOidId = resultSet.getInt("status_oid_id");
                        final String statusValue = resultSet.getString("status_value");
                        table.processRow(hostId, hostName,
                                hostIdentity,
                                statusOidId, statusValue,
                                FindHostLink.getLink(LongUtils.asLong(hostId), params));
                    }
                });
    }

    @Override
    public abstract int getTableColumnCount(final Parameters params);

    protected abstract Table createTableData(final Parameters params);

    public String getTitle(final Parameters params, final String mode) {
        return ResourceUtils.getOptionalResourceString(getClass(), mode + "-title");
    }

    /**
     * Every header cell is rendered as a link except the last column's header, which is plain
     * text.
     */
    public String getTableColumnHeaderType(final Parameters params, final int column) {
        if (column == getLastColumnIndex(params)) {
            return "text";
        } else {
            return "link";
        }
    }


    /**
     * This is the reverse of the header rule: data cells are text except in the last column, which
     * holds the find-host link.
     */
    public String getTableColumnType(final Parameters params, final int column) {
        if (column == getLastColumnIndex(params)) {
            return "link";
        } else {
            return "text";
        }
    }

    /**
     * The index is zero-based, so with 3 columns the last index is 2.
     */
    protected int getLastColumnIndex(final Parameters params) {
        return getTableColumnCount(params) - 1;
    }

    public String[] getTableColumnHeaderNames(final Parameters params) {
        return getColumnNamesAsSortingLinks(params);
    }

}
