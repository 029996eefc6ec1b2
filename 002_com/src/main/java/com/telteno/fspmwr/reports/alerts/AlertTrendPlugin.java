/*
 * Builds a stacked chart of alert counts per severity across the time points of the chosen period,
 * which defaults to "alltime". One grouped SQL query counts the alerts in the domain subtree by
 * severity and one-based period number. Row 0 of the resulting grid holds period labels, and the
 * rows below hold counts from the highest severity down. getChartLayerLabel reads the same grid
 * back and sums each layer for its legend label. Every table method throws
 * UnsupportedOperationException, so the plugin produces charts only.
 */
package com.telteno.fspmwr.reports.alerts;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class AlertTrendPlugin extends AbstractChartTablePlugin {
    
    public static final String NAME = "alertseveritytrend";
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public String[][] getChartLabelsAndValues(final Long domainId, final Parameters parameters) throws SQLException {
        final TimePeriod period = TimePeriodFactory.getTimePeriod(parameters, "alltime");
        // The current time feeds getTimePoints and is also the query's upper bound, so alerts
        // after the second-to-last point are still counted.
        long lastRealTimestamp = timeSource.getTime();
        final long[] timePoints = period.getTimePoints(lastRealTimestamp);
        
        // CEILING(n*(time-t0)/span) gives a one-based period number, where n is
        // timePoints.length-2 and span runs from the first point to the second-to-last. For
        // example, with 6 points from t0=0 at spacing 10, n=4 and span=40, so time 15 falls in
        // period ceil(1.5)=2. An alert exactly at t0 yields 0; out-of-range periods are counted in
        // the nearest column below.
        final List<Map<String, Object>> values = dbOperations
                .queryForList(
                        "SELECT COUNT(*) as count, severity, CEILING (?*(time-?) / ?) AS time_period FROM alerts "
                                + "LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id WHERE (node_path LIKE CONCAT (?, '%')) AND time between ? AND ?"
                                + "GROUP BY severity, time_period ORDER BY severity, time_period",
                        new Object[] { 1.0 * (timePoints.length - 2), LongUtils.asLong(timePoints[0]),
                                LongUtils.asLong(timePoints[timePoints.length - 2] - timePoints[0]), getNodePath(domainId), LongUtils.asLong(timePoints[0]),
                                LongUtils.asLong(lastRealTimestamp) });
        
        // one time point is last so -1
        final int totalTimePeriods = timePoints.length - 1;
        // Row 0 holds labels and rows 1..getChartLayerCount() hold counts. Every count cell starts
        // at "0" so that Long.parseLong below always has a number to add to.
        final String[][] labelsAndValues = new String[getChartLayerCount() + 1][totalTimePeriods];
        for (int i = 0; i < totalTimePeriods; i++) {
            labelsAndValues[0][i] = period.getTimePeriodLabel(timePoints, i);
            for (int layer = 1; layer <= getChartLayerCount(); layer++) {
                labelsAndValues[layer][i] = "0";
            }
        }
        for (final Map<String, Object> row : values) {
            final long alertsCount = (Long) row.get("count");
            final int severity = (Integer) row.get("severity");
            // time period from the query is one based
            final int timePeriod = ((Double) row.get("time_period")).intValue();
            // The row is layer count - severity + 1, so a severity equal to LAST_SEVERITY_LEVEL
            // fills row 1 and severity 1 fills the last row.
            final int index = getChartLayerCount() - severity + 1;
            // With 6 time points, totalTimePeriods is 5: period 2 goes to column 1, period 0 is
            // clamped to column 0, and period 7 is clamped to column 4.
            final int column = Math.min(Math.max(timePeriod - 1, 0), totalTimePeriods - 1);
            // Counts are added rather than assigned because clamping can send several query rows
            // to the same cell.
            labelsAndValues[index][column] = String.valueOf(Long.parseLong(labelsAndValues[index][column]) + alertsCount);
        }
        
        return labelsAndValues;
    }
    
    @Override
    public String getTitle(final Parameters parameters, final String mode) {
        return ResourceUtils.getOptionalResourceString("title", new Object[] { TimePeriodFactory.getTimePeriod(parameters, "alltime").getVisibleName() });
    }
    
    @Override
    public String getDate(final Parameters parameters) {
        return getFormattedDatePeriodInterval(parameters);
    }
    
    @Override
    public int getChartLayerCount() {
        return Severity.LAST_SEVERITY_LEVEL;
    }
    
    @Override
    public String getChartLayerLabel(final String[][] labelsAndValues, final int layer) {
        // Layer is zero-based and its counts sit in row layer + 1; the sum over those periods is
        // shown in the legend.
        int total = 0;
        for (final String value : labelsAndValues[layer + 1]) {
            total += Integer.parseInt(value);
        }
        // Layer 0 maps to LAST_SEVERITY_LEVEL, mirroring the row placement used when filling the
        // grid.
        final Severity severity = Severity.getSeverityByLevel(Severity.LAST_SEVERITY_LEVEL - layer);
        return severity.getName() + " (" + Integer.toString(total) + ")";
    }
    
    @Override
    public TableData getTableColumnValues(final Long domainId, final Parameters parameters) throws SQLException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getTableColumnCount(final Parameters parameters) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String[] getTableColumnHeaderNames(final Parameters parameters) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String getTableColumnType(final Parameters parameters, final int col) {
        throw new UnsupportedOperationException();
    }
}
