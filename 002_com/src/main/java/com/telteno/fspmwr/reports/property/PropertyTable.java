/*
 * Collects query results into one map per host and serves them as table cells. processRow receives
 * rows in domain_id order and adds each OID value to the current host's map. removeEmptyRows then
 * drops hosts without real data, and sortByColumn builds a sorted index list over the rows without
 * moving them. getValue reads through that index, so removal must not follow sorting.
 */
package com.telteno.fspmwr.reports.property;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspmwr.reports.FindHostLink;
import com.telteno.fspmwr.reports.TableData;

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

import org.apache.avalon.framework.parameters.Parameters;
import org.springframework.jdbc.core.RowCallbackHandler;

public class PropertyTable implements RowCallbackHandler, TableData {

    private final List<PropertyColumn> columns;
    private final Parameters params;

    /**
     * Hosts in query order; 512 is only the initial capacity.
     */
    protected final List<Map<String, String>> rows = new ArrayList<Map<String, String>>(512);
    private List<RowComparator.RowKey> sortedRows;

    /**
     * Starts at -1 so the first result row always opens a new map.
     */
    private long currentDomainId = -1;
    private HashMap<String, String> currentRow = null;

    public PropertyTable(List<PropertyColumn> columns, Parameters params) {
        this.columns = columns;
        this.params = params;
    }

    public void processRow(final ResultSet resultSet) throws SQLException {

        long domainId = resultSet.getLong("domain_id");
        // A new map starts only when domain_id changes, which relies on the query's ordering.
        if (domainId != currentDomainId) {
            currentDomainId = domainId;
            currentRow = new HashMap<String, String>();

            String hostName = resultSet.getString("host_name");
            if (hostName != null) {
                currentRow.put("hostName", hostName);
            }

            // Host identity and the link are always stored, while host name and connection time
            // are stored only when not null.
            currentRow.put("hostIdentity", resultSet.getString("host_identity"));
            currentRow.put("domainId", Long.toString(domainId));
            currentRow.put("findHostLink", FindHostLink.getLink(Long.toString(domainId), params));

            String lastConnTime = resultSet.getString("last_connection_time");
            if (lastConnTime != null) {
                currentRow.put("last_connection_time", lastConnTime);
            }

            rows.add(currentRow);
        }

        // Each result row adds one OID value; a repeated OID for the same host keeps the last
        // value.
        currentRow.put(resultSet.getString("oid"), resultSet.getString("status_value"));
    }

    public int getColumnCount() {
        return columns.size();
    }

    public int getRowCount() {
        return rows.size();
    }

    public String getValue(int rowIndex, int columnIndex) {

        // After a sort, the display index is mapped to the stored row's index.
        if (sortedRows != null)
            rowIndex = sortedRows.get(rowIndex).getRowIndex();

        PropertyColumn column = columns.get(columnIndex);
        return column.getFormattedValue(rows.get(rowIndex));
    }

    public boolean isSummaryRow(int rowIndex) {
        return false;
    }

    /**
     * Keys that do not count as data when judging a row. last_connection_time is not listed, so a
     * non-empty connection time alone keeps a row.
     */
    protected static final List<String> DEFAULT_HOST_SPECIFIC_INFO = Arrays.asList(
            new String[]{
                    "hostName",
                    "hostIdentity",
                    "domainId",
                    "findHostLink",
                    "1.3.6.1.4.1.2213.11.2.90.6",
                    "1.3.6.1.4.1.2213.11.2.90.7",
                    "1.3.6.1.4.1.2213.11.2.90.8",
                    "1.3.6.1.4.1.2213.11.2.90.9"
            }
    );

    /**
     * Drops hosts whose only non-empty values are under the keys above.
     */
    public void removeEmptyRows() {
        final Iterator<Map<String, String>> i = rows.iterator();
        while (i.hasNext()) {
            Map<String, String> row = i.next();

            boolean hasSpecifics = false;
            for (Map.Entry<String, String> entry : row.entrySet()) {
                if (!DEFAULT_HOST_SPECIFIC_INFO.contains(entry.getKey()) &&
                        !StringUtils.isNullOrEmpty(entry.getValue())) {
                    hasSpecifics = true;
                    break;
                }
            }

            if (!hasSpecifics) {
                i.remove();
            }
        }
    }

    public void sortByColumn(final PropertyColumn column, final boolean ascending) {
        AssertUtils.assertTrue(columns.contains(column));

        sortedRows = new ArrayList<RowComparator.RowKey>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // Keys hold raw values, not formatted ones, so dates and deltas sort on their numbers.
            sortedRows.add(new RowComparator.RowKey(i, column.getValue(rows.get(i))));
        }

        Comparator<RowComparator.RowKey> comparator = new RowComparator(column.isNumeric());
        // Reversal also reverses ties, so equal values come out in reverse row order.
        if (!ascending)
            comparator = Collections.reverseOrder(comparator);

        Collections.sort(sortedRows, comparator);
    }

}
