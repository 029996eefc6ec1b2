/*
 * Builds a bar chart of how many hosts under a domain report each virus definition database
 * version, and titles it with the newest version known to the server. getChartLabelsAndValues
 * counts status rows per distinct value for one OID under the domain's node path. It keeps the
 * first ten values as their own bars, folds the rest into an older bar, and adds an unknown bar
 * for hosts with no counted row. Only the chart side of the parent plugin is supported.
 */
package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.dbupdate.DbUpdate;
import com.telteno.fspms.api.dbupdate.WaitingForDbUpdatesException;
import com.telteno.fspms.webreporting.WebReportingAccessor;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.avalon.framework.parameters.Parameters;

public class VirusDefinitionsPlugin extends AbstractChartTablePlugin {

    public static final String NAME = "virusdefinitions";

    /**
     * Rows past this many distinct values, in the query's descending value order, are summed into
     * the single older bar.
     */
    private static final int MAX_DB_VERSION_BARS = 10;

    public String getName() {
        return NAME;
    }

    public String[][] getChartLabelsAndValues(long domainId, Parameters params) {
        Map<String, Object> args = new HashMap<>();
        args.put("node_path", getNodePath(domainId));
        args.put("oid_ids", getOidIds("1.3.6.1.4.1.2213.12.2.125"));
        List<Map<String, Object>> rows = dbOperations.getNamedParameterJdbcOperations().queryForList(
                "SELECT COUNT(*) AS count, value " +
                        "FROM status LEFT JOIN domain_tree ON domain_tree.id = status.domain_id " +
                        "WHERE node_path LIKE CONCAT (:node_path, '%') " +
                        "AND oid_id IN (:oid_ids) " +
                        "GROUP BY value " +
                        "ORDER BY value DESC", args);
        // Starts from the domain's total host count and subtracts every counted row, so what
        // remains is hosts with no matching status row; for example, 100 hosts minus 90 counted
        // leaves 10 unknown.
        long hostsCount = getHostsCount(domainId);
        long olderBarValue = 0;

        LinkedHashMap<String, Long> values = new LinkedHashMap<>();
        int barIndex = 0;
        for (Map<String, Object> row : rows) {
            // The cast assumes the driver returns COUNT(*) as a Long; any other type throws
            // ClassCastException.
            long count = (Long) row.get("count");
            if (barIndex < MAX_DB_VERSION_BARS) {
                values.put(row.get("value").toString(), count);
            } else {
                olderBarValue += count;
            }
            hostsCount -= count;
            ++barIndex;
        }
        if (olderBarValue > 0) {
            values.put(ResourceUtils.getResourceString("older"), olderBarValue);
        }
        if (hostsCount > 0) {
            values.put(ResourceUtils.getResourceString("unknown"), hostsCount);
        }

        // Filling from the end reverses insertion order: with 12 distinct values and 10 unknown
        // hosts, the 12 entries come out as unknown, then older, then the ten kept values with the
        // first query row last.
        String[][] labelsAndValues = new String[2][values.size()];
        int index = values.size() - 1;
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            labelsAndValues[0][index] = entry.getKey();
            labelsAndValues[1][index] = entry.getValue().toString();
            --index;
        }
        return labelsAndValues;
    }

    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getResourceString("title", locale, new Object[]{getLatestVirusDbVersionOnServer()});
    }

    private String getLatestVirusDbVersionOnServer() {
        Optional<DbUpdate> dbVersion = Optional.empty();
        try {
            dbVersion = Optional.ofNullable(WebReportingAccessor.getDbUpdateService().getLatestDbUpdate());
        } catch (WaitingForDbUpdatesException e) {
            // Database updates are not available yet; the version is reported as unknown.
        }
        final String version = dbVersion.map(DbUpdate::getVersionString)
                .orElse(null);
        // A null latest update or a null version string also yields the unknownDbVersion text, so
        // a missing update and a missing version read the same.
        return version != null ? version : ResourceUtils.getResourceString("unknownDbVersion");
    }

    /**
     * Every table method throws UnsupportedOperationException, so callers may use this plugin for
     * chart data only.
     */
    public TableData getTableColumnValues(long domainId, Parameters params) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public int getTableColumnCount(Parameters params) {
        throw new UnsupportedOperationException();
    }

    public String[] getTableColumnHeaderNames(Parameters params) {
        throw new UnsupportedOperationException();
    }

    public String getTableColumnType(Parameters params, int col) {
        throw new UnsupportedOperationException();
    }
}
