/*
 * Collects host property query results into one string map per host and serves them as report
 * table cells. processRow is the row callback for the main query and expects its rows grouped by
 * domain id. LastScanInfoUpdater is a second callback that writes the scan time and description
 * into the same map objects. After loading, removeEmptyRows drops hosts that have only default
 * data. sortByColumn then builds an index that getValue uses to translate display rows into stored
 * rows, so sorting has to follow any removal.
 */
package com.telteno.fspms.webreporting.reports.property;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.webreporting.reports.FindHostLink;
import com.telteno.fspms.webreporting.reports.TableData;
import com.google.common.annotations.VisibleForTesting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.avalon.framework.parameters.Parameters;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Result handler that records column contents and offers sorting
 * capabilities.
 */
public class PropertyTable implements RowCallbackHandler, TableData {

    private final List<PropertyColumn> columns;
    private final Parameters params;
    protected final List<Map<String, String>> rows =
        new ArrayList<Map<String, String>>(512);

    /**
     * This is null until sortByColumn runs; afterwards position i holds the stored row index shown
     * at display row i.
     */
    private List<RowComparator.RowKey> sortedRows;


    // These are used in processRow to map multiple rows to one table row
    private long currentDomainId = -1;
    private HashMap<String, String> currentRow = null;

    public PropertyTable(List<PropertyColumn> columns, Parameters params) {
        this.columns = columns;
        this.params = params;
    }

    public void processRow(ResultSet resultSet) throws SQLException {

        long domainId = resultSet.getLong("domain_id");
        // A new domain id starts a new table row. Host-level values are read only from the first
        // result row of each host, and later rows with the same id only add OID values.
        if (domainId != currentDomainId) {
            currentDomainId = domainId;
            currentRow = new HashMap<String, String>();
            Optional.ofNullable(resultSet.getString("host_name")).ifPresent(
                    (n) -> currentRow.put("hostName", n));
            Optional.ofNullable(resultSet.getString("display_name"))
                .ifPresent((n) -> currentRow.put("displayName", n));
            // Unlike host_name and display_name, a null host_identity is still stored, as a null
            // value.
            currentRow.put("hostIdentity", resultSet.getString("host_identity"));
            currentRow.put("domainId", Long.toString(domainId));
            currentRow.put("findHostLink",
                    FindHostLink.getLink(Long.toString(domainId), params));
            String lastConnTime = resultSet.getString("last_connection_time");
            if (lastConnTime != null) {
                currentRow.put("last_connection_time",
                    lastConnTime);
            }
            rows.add(currentRow);
        }
        // Each result row adds one entry keyed by the OID string, so a row map holds one key per
        // status OID returned for that host.
        currentRow.put(
            resultSet.getString("oid"), resultSet.getString("status_value"));
    }

    public RowCallbackHandler getLastScanInfoUpdater() {
        return new LastScanInfoUpdater(rows);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public int getRowCount() {
        return rows.size();
    }

    public String getValue(int row, int column) {
        return getValue(row, column, true);
    }

    @VisibleForTesting
    String getValue(int row, int column, boolean formatted) {
        if (sortedRows != null) {
            // Display row indices go through the sort index when one exists; otherwise stored
            // order is used.
            row = sortedRows.get(row).getRowIndex();
        }
        PropertyColumn propertyColumn = columns.get(column);
        Map<String, String> rowValues = rows.get(row);
        return formatted ? propertyColumn.getFormattedValue(rowValues)
            : propertyColumn.getValue(rowValues);
    }

    public boolean isSummaryRow(int row) {
        return false;
    }

    /**
     * These keys are treated as present for every host rather than as report data, and they
     * include four fixed OID keys. last_connection_time is not listed, so a non-blank connection
     * time alone keeps a row.
     */
    protected static final List<String> DEFAULT_HOST_SPECIFIC_INFO =
        Arrays.<String>asList(
            new String[]{
                "hostName",
                "hostIdentity",
                "domainId",
                "findHostLink",
                "1.3.6.1.4.1.2213.11.2.90.6",
                "1.3.6.1.4.1.2213.11.2.90.7",
                "1.3.6.1.4.1.2213.11.2.90.8",
                "1.3.6.1.4.1.2213.11.2.90.9",
                "displayName"
            });

    public void removeEmptyRows() {
        Iterator<Map<String, String>> i = rows.iterator();
        while (i.hasNext()) {
            Map<String, String> row = i.next();
            boolean hasSpecifics = false;
            for (Map.Entry<String, String> entry : row.entrySet()) {
                // A row survives when any key outside the default list has a non-blank value.
                if (!DEFAULT_HOST_SPECIFIC_INFO.contains(entry.getKey())
                        && !StringUtils.isBlank(entry.getValue())) {
                    hasSpecifics = true;
                    break;
                }
            }
            if (!hasSpecifics) {
                i.remove();
            }
        }
    }

    public void sortByColumn(PropertyColumn column, boolean ascending) {
        AssertUtils.assertTrue(columns.contains(column));
        sortedRows = new ArrayList<RowComparator.RowKey>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // Each key holds the raw, unformatted value and the stored index, which the comparator
            // uses to break ties.
            sortedRows.add(new RowComparator.RowKey(i, column.getValue(rows.get(i))));
        }

        Comparator<RowComparator.RowKey> comparator = new RowComparator(column.isNumeric());
        if (!ascending) {
            // Reversing the whole comparator also reverses the row-index tie-break, so rows with
            // equal values appear in descending stored order.
            comparator = Collections.reverseOrder(comparator);
        }
        sortedRows.sort(comparator);
    }

    private static class LastScanInfoUpdater implements RowCallbackHandler {

        private final Map<Long, Map<String, String>> rowsByDomainId;

        public LastScanInfoUpdater(List<Map<String, String>> rows) {
            // The map is filled once, here, from the rows present now, so rows added later cannot
            // be reached. The domain id is parsed back from the string stored under domainId.
            rowsByDomainId =
                new HashMap<Long, Map<String, String>>(rows.size());
            rows.forEach(row -> {
                Long domainId = Long.valueOf(row.get("domainId"));
                rowsByDomainId.put(domainId, row);
            });
        }

        /**
         * Read the domain_id and find the row, then set the date and
         * description.
         * ResultSet comes from the query that searches for the latest reports
         * for each host.
         */
        public void processRow(ResultSet rs) throws SQLException {

            long domainId = rs.getLong("report_domain_id");
            Map<String, String> row = rowsByDomainId.get(domainId);
            // row could be null if the property table does not
            // include all the hosts from the reports table
            if (row != null) {
                String reportLastTime = rs.getString("report_last_time");
                String reportDescription = rs.getString("report_description");
                // This writes into the shared row map, so the values show through the table. If a
                // host has several reports with the same latest time, the last one processed wins.
                row.put("lastScanTime", reportLastTime);
                row.put("lastScanDescription", reportDescription);
            }
        }
    }
}
