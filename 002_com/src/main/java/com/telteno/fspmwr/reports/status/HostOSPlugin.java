/*
 * Produces chart data that counts the hosts in a domain per operating system.
 * getOperatingSystemsCount reuses PropertyPlugin to read a HostOs value per row and tallies the
 * non-empty names. getUnknownHostsCount compares that tally with the domain's host count.
 * getChartLabelsAndValues then emits the names in descending count order, with an unknown bucket
 * last. The table-oriented methods are unsupported and throw.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;
import com.telteno.fspmwr.reports.property.PropertyPlugin;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class HostOSPlugin extends AbstractChartTablePlugin {

    public static final String NAME = "hostos";

    public String getName() {
        return NAME;
    }

    /**
     * The result is two parallel rows: labels in [0] and counts as strings in [1]. Example: counts
     * {A=5, B=2} with 10 hosts give labels [A, B, unknown] and values [5, 2, 3]. The loop empties
     * osCount by repeatedly taking and removing the largest entry.
     */
    public String[][] getChartLabelsAndValues(final Long domainId, final Parameters params) throws SQLException {
        final Map<String, Long> osCount = getOperatingSystemsCount(domainId, params);
        final long unknownHosts = getUnknownHostsCount(osCount, domainId);

        // An extra slot for the unknown bucket is reserved only when at least one host lacks a
        // counted OS.
        final int resultSize = osCount.size() + (unknownHosts > 0 ? 1 : 0);
        final String[][] labelsAndValues = new String[2][resultSize];

        int index = 0;
        while (osCount.size() > 0) {
            final String osName = getMaxValueKey(osCount);
            labelsAndValues[0][index] = osName;
            labelsAndValues[1][index] = osCount.get(osName).toString();
            osCount.remove(osName);
            index++;
        }

        if (unknownHosts > 0) {
            labelsAndValues[0][index] = ResourceUtils.getResourceString("unknown");
            labelsAndValues[1][index] = Long.toString(unknownHosts);
        }

        return labelsAndValues;
    }

    /**
     * Overwrites the "columns" entry of the caller's params before querying, so the property table
     * yields the OS name in column 0.
     */
    private Map<String, Long> getOperatingSystemsCount(final Long domainId, final Parameters params) throws SQLException {
        final PropertyPlugin propertyPlugin = new PropertyPlugin();
        params.setParameter("columns", "HostOs");

        final TableData table = propertyPlugin.getTableColumnValues(domainId, params);

        final Map<String, Long> osCount = new HashMap<String, Long>();
        for (int i = 0; i < table.getRowCount(); i++) {
            final String osName = table.getValue(i, 0);
            // Rows with a null or empty OS name are not counted, so those hosts fall into the
            // unknown bucket.
            if (!StringUtils.isNullOrEmpty(osName)) {
                if (osCount.containsKey(osName)) {
                    final Long count = osCount.get(osName);
                    osCount.put(osName, LongUtils.asLong(count.intValue() + 1));
                } else {
                    osCount.put(osName, LongUtils.asLong(1));
                }
            }
        }
        return osCount;
    }

    /**
     * Requires a non-empty map. Because the test is strictly greater-than, among equal counts the
     * first key met in HashMap iteration wins, so ties have no fixed order. Every stored count is
     * at least 1, so a key is always found.
     */
    private String getMaxValueKey(final Map<String, Long> values) {

        AssertUtils.checkParam(values.size() > 0);

        long maxCount = 0;
        String maxCountKey = null;

        for (final String osName : values.keySet()) {
            final  long count = values.get(osName);
            if (count > maxCount) {
                maxCount = count;
                maxCountKey = osName;
            }
        }

        return maxCountKey;
    }

    /**
     * Counts hosts without a counted OS: for example, 10 hosts with 7 counted gives 3. The result
     * is 0 when the counts reach or exceed the host total, so it is never negative.
     */
    private long getUnknownHostsCount(final Map<String, Long> osCount, final Long domainId) {

        final long hostsCount = getHostsCount(domainId);
        long knownHosts = 0;

        for (final Long count : osCount.values()) {
            knownHosts += count;
        }

        if (knownHosts < hostsCount) {
            return hostsCount - knownHosts;
        } else {
            return 0;
        }
    }

    /**
     * This plugin only supplies chart data: table access throws UnsupportedOperationException.
     */
    public TableData getTableColumnValues(final Long domainId, final Parameters params) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public String getTitle(final Parameters params, final String mode) {
        return ResourceUtils.getResourceString("title");
    }

    public int getTableColumnCount(final Parameters params) {
        throw new UnsupportedOperationException();
    }

    public String[] getTableColumnHeaderNames(final Parameters params) {
        throw new UnsupportedOperationException();
    }

    public String getTableColumnType(final Parameters params, final int col) {
        throw new UnsupportedOperationException();
    }
}
