package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;
import com.telteno.fspms.webreporting.reports.property.PropertyPlugin;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

/**
 * Charts up to ten hosts with the most recent attacks under a domain. It borrows a PropertyPlugin
 * table that lists host names and recent attack counts. Rows are read in the table's order, and
 * hosts with a count of zero or no count are left out. A LinkedHashMap keeps the table's order for
 * the chart labels and values. The table methods all throw.
 */
public class TopAttackedHostPlugin extends AbstractChartTablePlugin {

    public static final String NAME = "topattackedhost";

    private static final int MAX_CHART_RECORDS = 10;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String[][] getChartLabelsAndValues(long domainId, Parameters params) throws SQLException {
        final LinkedHashMap<String,Long> hostToAttacks = getTopAttackedHosts(domainId, params);
        // The arrays are sized from the filtered map, so they can be shorter than ten.
        final String[][] labelsAndValues = new String[2][hostToAttacks.size()];

        int index = 0;
        for(Map.Entry<String,Long> entry : hostToAttacks.entrySet()) {
            labelsAndValues[0][index] = entry.getKey();
            labelsAndValues[1][index] = entry.getValue().toString();
            index++;
        }

        return labelsAndValues;
    }

    private LinkedHashMap<String,Long> getTopAttackedHosts(long domainId, Parameters params) throws SQLException {
        final PropertyPlugin propertyPlugin = new PropertyPlugin();

        // These values are written into the caller's Parameters and stay there after the call.
        // Columns 0 and 1 of the returned table are then the host name and the count.
        params.setParameter("columns", "HostName,RecentAttacksCount");
        params.setParameter("sort", "-2");

        final TableData table = propertyPlugin.getTableColumnValues(domainId, params);
        final LinkedHashMap<String,Long> hostToAttacks = new LinkedHashMap<String,Long>();

        // Only the first ten table rows are checked. Rows skipped for a zero count are not
        // replaced by later rows, so fewer than ten hosts can result.
        for (int i = 0; i < Math.min(table.getRowCount(), MAX_CHART_RECORDS); i++) {
            final String countAsString = table.getValue(i,1);
            // A null count cell is treated as 0, which drops that host.
            long count = countAsString != null ? Long.parseLong(countAsString) : 0;
            if (count > 0) {
                // A repeated host name replaces the earlier count but keeps its first position in
                // the map.
                hostToAttacks.put(table.getValue(i,0), count);
            }
        }
        return hostToAttacks;
    }

    @Override
    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getResourceString("title", locale);
    }

    @Override
    public boolean tableContainsHosts() {
        return true;
    }

    @Override
    public int getTableColumnCount(Parameters params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getTableColumnHeaderNames(Parameters params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTableColumnType(Parameters params, int col) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TableData getTableColumnValues(long domainId, Parameters params) throws SQLException {
        throw new UnsupportedOperationException();
    }
}
