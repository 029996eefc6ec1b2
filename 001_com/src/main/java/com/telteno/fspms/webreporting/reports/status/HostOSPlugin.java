/*
 * Produces chart data that counts hosts per operating system under a domain. It reuses
 * PropertyPlugin with only the HostOs column to get one value per host and tallies the non-blank
 * names. It then adds an unknown entry for hosts in the domain that yielded no name. The
 * table-related methods throw, so this plugin serves only chart output.
 */
package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;
import com.telteno.fspms.webreporting.reports.property.PropertyPlugin;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class HostOSPlugin extends AbstractChartTablePlugin {

    public static final String NAME = "hostos";

    public String getName() {
        return NAME;
    }

    /**
     * Returns the chart data, using the PropertyPlugin
     * to list the operating systems and then creating a two-dimensional
     * array with the name of the operating system and the number of hosts
     * that have that operating system
     */
    public String[][] getChartLabelsAndValues(long domainId,
            Parameters reportParameters) throws SQLException {

        Map<String, Long> osCount =
            getOperatingSystemsCount(domainId, reportParameters);

        long unknownHosts = getUnknownHostsCount(osCount, domainId);
        // Example: counts {A=3, B=5} and 10 hosts give 2 unknown hosts and a result size of 3,
        // with labels B, A, unknown and values 5, 3, 2.
        int resultSize = osCount.size() + (unknownHosts > 0 ? 1 : 0);

        String[][] labelsAndValues = new String[2][resultSize];

        int index = 0;
        // The loop repeatedly extracts and removes the largest count, which empties osCount and
        // orders the chart by count, descending.
        while (osCount.size() > 0) {
            String osName = getMaxValueKey(osCount);
            labelsAndValues[0][index] = osName;
            labelsAndValues[1][index] = osCount.get(osName).toString();
            osCount.remove(osName);
            index++;
        }

        if (unknownHosts > 0) {
            labelsAndValues[0][index] =
                ResourceUtils.getResourceString("unknown");
            labelsAndValues[1][index] = Long.toString(unknownHosts);
        }
        return labelsAndValues;
    }

    /**
     * Returns a map that contains the operating systems
     * and how many hosts have said operating system
     */
    private Map<String, Long> getOperatingSystemsCount(final long domainId,
            final Parameters reportParameters) throws SQLException {

        PropertyPlugin propertyPlugin = new PropertyPlugin();
        // This overwrites the caller's columns parameter, so the same Parameters object still asks
        // for HostOs afterwards.
        reportParameters.setParameter("columns", "HostOs");
        TableData table =
            propertyPlugin.getTableColumnValues(domainId, reportParameters);

        Map<String, Long> osCount = new HashMap<String, Long>();
        for (int i = 0; i < table.getRowCount(); i++) {
            String osName = table.getValue(i, 0);
            // Hosts with a blank name are not tallied, so they end up in the unknown count.
            if (!StringUtils.isBlank(osName)) {
                if (osCount.containsKey(osName)) {
                    Long count = osCount.get(osName);
                    osCount.put(osName, count + 1);
                } else {
                    osCount.put(osName, Long.valueOf(1));
                }
            }
        }
        return osCount;
    }

    /**
     * Returns the map key with the highest count
     *
     * @param values Map of counts from which the highest is sought
     * @return the key of the highest count
     */
    private String getMaxValueKey(Map<String, Long> values) {
        AssertUtils.checkParamIsNotEmpty(values);
        // Every count is at least 1, so a non-empty map always yields a key. On equal counts, the
        // first entry in HashMap iteration order wins.
        long maxCount = 0;
        String maxCountKey = null;
        for (Map.Entry<String, Long> osToCounter : values.entrySet()) {
            Long count = osToCounter.getValue();
            if (count > maxCount) {
                maxCount = count;
                maxCountKey = osToCounter.getKey();
            }
        }
        return maxCountKey;
    }

    private long getUnknownHostsCount(Map<String, Long> osCount,
            Long domainId) {

        long hostsCount = getHostsCount(domainId);
        long knownHosts = osCount.values().stream()
            .mapToLong(Long::longValue).sum();
        // The result is clamped to zero when the named hosts reach or exceed the host count, so no
        // negative unknown slice is produced.
        if (knownHosts < hostsCount) {
            return hostsCount - knownHosts;
        }
        return 0;
    }

    public TableData getTableColumnValues(long domainId, Parameters reportParameters) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public String getTitle(Parameters params, String mode, Locale locale) {
        // Unlike the other plugins here, this title uses the non-optional resource lookup.
        return ResourceUtils.getResourceString("title", locale);
    }

    public int getTableColumnCount(Parameters params) {
        throw new UnsupportedOperationException();
    }

    public String[] getTableColumnHeaderNames(Parameters parameters) {
        throw new UnsupportedOperationException();
    }

    public String getTableColumnType(Parameters params, int col) {
        throw new UnsupportedOperationException();
    }
}
