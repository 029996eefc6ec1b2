/*
 * Charts how many infection alerts under a domain fall into each slot of the requested trend
 * period, ending at the current time. It asks the period for its ascending boundary points, lets
 * SQL give each alert a slot number, and fills a two-row array of slot labels and counts. The
 * table methods throw UnsupportedOperationException, so only the chart path is served.
 */
package com.telteno.fspmwr.reports.alerts;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class InfectionAlertTrendPlugin extends AbstractChartTablePlugin {
    public static final String NAME = "infectiontrend";

    public String getName() {
        return NAME;
    }

    public String[][] getChartLabelsAndValues(Long domainId, Parameters params) throws SQLException {
        TimePeriod period = TimePeriodFactory.getTimePeriod(params, "alltime");

        long[] timePoints = period.getTimePoints(timeSource.getTime());
        // CEILING(n*(time - t0)/span) spreads times over equal slots numbered from 1, where n =
        // length - 2 and span = points[length-2] - points[0]; the 1.0* makes the arithmetic
        // floating point. For DAY ending at 14:37 there are 14 points, n = 12 and the span is 24
        // hours. An alert 1.5 hours after t0 gets ceil(0.75) = 1, and one at 14:20 today gets
        // ceil(12.17) = 13, the partial last slot.
        List<Map<String, Object>> values = dbOperations.queryForList(
                "SELECT COUNT(*) as count, CEILING (?*(time-?) / ?) AS time_period " +
                "FROM infection_alerts " +
                "LEFT JOIN alerts ON alerts.id = infection_alerts.alert_id " +
                "                    LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id " +
                "WHERE (node_path LIKE CONCAT (?, '%')) AND time > ? " +
                "GROUP BY time_period " +
                "ORDER BY time_period",
                new Object[]{1.0*(timePoints.length - 2), LongUtils.asLong(timePoints[0]), LongUtils.asLong(timePoints[timePoints.length-2] - timePoints[0]), getNodePath(domainId), LongUtils.asLong(timePoints[0])}
        );

        int totalTimePeriods = timePoints.length - 1;
        String[][] labelsAndValues = new String[2][totalTimePeriods];
        for (int i = 0; i < totalTimePeriods; i++) {
            labelsAndValues[0][i] = period.getTimePeriodLabel(timePoints, i);
            // GROUP BY returns no row for an empty slot, so every count starts as 0.
            labelsAndValues[1][i] = "0";
        }

        for (Map<String, Object> row : values) {
            // The time > t0 condition keeps slot numbers at 1 or more, so index timePeriod - 1
            // starts at 0. The value comes back as a Double because of the floating division.
            int timePeriod = ((Double) row.get("time_period")).intValue();
            labelsAndValues[1][timePeriod - 1] = row.get("count").toString();
        }

        return labelsAndValues;
    }

    public String getTitle(Parameters params, String mode) {
        return ResourceUtils.getOptionalResourceString("title", new Object[]{TimePeriodFactory.getTimePeriod(params, "alltime").getVisibleName()});
    }

    public String getDate(Parameters params) {
        return getFormattedDatePeriodInterval(params);
    }

    public String getChartLayerLabel(String[][] labelsAndValues, int layer) {
        return ResourceUtils.getResourceString("chart-layer-0");
    }

    public TableData getTableColumnValues(Long domainId, Parameters params) throws SQLException {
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
