/*
 * Builds a stacked trend chart of alert counts per severity across the sub-periods of the
 * requested time period. getChartLabelsAndValues gets the period's time points up to the current
 * time and counts alerts per severity and bucket in SQL. It then adds each count into a grid whose
 * row 0 holds period labels and whose other rows hold one severity each. getChartLayerLabel reads
 * that grid to name each layer with its severity and its total. The table methods throw
 * UnsupportedOperationException, so this plugin produces chart output only.
 */
package com.telteno.fspms.webreporting.reports.alerts;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class AlertTrendPlugin extends AbstractChartTablePlugin {

    public static final String NAME = "alertseveritytrend";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String[][] getChartLabelsAndValues(long domainId, Parameters params) {
        TimePeriod period = TimePeriodFactory.getTimePeriod(params, "alltime");
        long lastRealTimestamp = timeSource.getTime();
        long[] timePoints = period.getTimePoints(lastRealTimestamp);

        // For n points the bucket is CEILING((n-2)*(time-t0)/(t[n-2]-t0)), which gives equal-width
        // buckets over the first n-2 periods. Example: 14 points from a DAY period span 24 hours
        // with multiplier 12, so an alert 5 hours after t0 gets ceil(2.5) = 3 and lands in column
        // 2.
        List<Map<String, Object>> values = dbOperations.queryForList(
                "SELECT COUNT(*) as count, severity, CEILING (?*(time-?) / ?) AS time_period FROM alerts "
                + "LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id "
                + "WHERE (node_path LIKE CONCAT (?, '%')) AND time between ? AND ? GROUP BY severity, time_period ORDER BY severity, time_period",
                1.0 * (timePoints.length - 2),  timePoints[0], timePoints[timePoints.length - 2] - timePoints[0], getNodePath(domainId),
                timePoints[0], lastRealTimestamp);

        // Prepare empty table
        int totalTimePeriods = timePoints.length - 1;
        // The grid has one label row plus one row per severity level; totalTimePeriods is one less
        // than the number of points.
        String[][] labelsAndValues = new String[getChartLayerCount() + 1][totalTimePeriods];

        for (int i = 0; i < totalTimePeriods; i++) {
            labelsAndValues[0][i] = period.getTimePeriodLabel(timePoints, i);
            for (int k = 1; k <= getChartLayerCount(); k++) {
                labelsAndValues[k][i] = "0";
            }
        }

        // And fill it with data from query
        for (Map<String, Object> row : values) {
            long alertsCount =  (Long)row.get("count");
            int severity = (Integer)row.get("severity");
            int timePeriod = Math.min(Math.max(1, ((Double)row.get("time_period")).intValue()), totalTimePeriods);

            // Row 1 holds the highest severity, matching getChartLayerLabel; timePeriod-1 turns
            // the 1-based bucket into a column, bucket 0 is counted in the first column and a
            // bucket past the end, from an open last period longer than the others, in the last.
            int layerRow = getChartLayerCount() - severity + 1;
            labelsAndValues[layerRow][timePeriod - 1] =
                    String.valueOf(Long.parseLong(labelsAndValues[layerRow][timePeriod - 1]) + alertsCount);
        }

        return labelsAndValues;
    }

    @Override
    public TableData getTableColumnValues(long domainId, Parameters params)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getOptionalResourceString("title", locale, TimePeriodFactory.getTimePeriod(params, "alltime").getVisibleName());
    }

    @Override
    public String getDate(Parameters params) {
        return getFormattedDatePeriodInterval(params);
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
    public int getChartLayerCount() {
        return Severity.HIGHEST_SEVERITY_LEVEL;
    }

    @Override
    public String getChartLayerLabel(String[][] labelsAndValues, int layer) {
        int total = 0;
        // Layer 0 reads grid row 1 and is named after HIGHEST_SEVERITY_LEVEL, the same row mapping
        // used when the grid was filled; the total sums every column of that row.
        for (String value: labelsAndValues[layer + 1]) {
            total += Integer.parseInt(value);
        }
        Severity severity = Severity.getSeverityByLevel(Severity.HIGHEST_SEVERITY_LEVEL - layer);
        return severity.getName() + " (" + Integer.toString(total) + ")";
    }

}
