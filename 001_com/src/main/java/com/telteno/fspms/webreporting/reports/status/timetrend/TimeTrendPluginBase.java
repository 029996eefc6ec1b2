/*
 * Turns per-period host counts into chart bars for time trend reports. getChartLabelsAndValues
 * picks the time period from the parameters and asks the subclass's getCountForTimePeriods for
 * rows of count and period number. It lays them out as an optional unknown bar, an optional older
 * bar, then one bar per period in time order. Only chart data is supported; the table methods
 * throw.
 */
package com.telteno.fspms.webreporting.reports.status.timetrend;

import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;
import com.telteno.fspms.webreporting.reports.alerts.TimePeriod;
import com.telteno.fspms.webreporting.reports.alerts.TimePeriodFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

abstract class TimeTrendPluginBase extends AbstractChartTablePlugin {

    TimeTrendPluginBase(TimeSource timeSource) {
        super(timeSource);
    }

    @Override
    public String[][] getChartLabelsAndValues(long domainId, Parameters params) {
        TimePeriod period = TimePeriodFactory.getTimePeriod(params, "alltime");
        // The period boundaries are computed from the injected time source's current time.
        long lastRealTimestamp = timeSource.getTime();
        long[] timePoints = period.getTimePoints(lastRealTimestamp);
        List<Map<String, Object>> rows = getCountForTimePeriods(domainId, timePoints);
        long totalHostsCount = getHostsCount(domainId);
        // n time points give n-1 bars; a period number from the query maps to index number-1, so
        // numbers must run from 1 to n-1 or the store throws ArrayIndexOutOfBoundsException.
        int totalTimePeriods = timePoints.length - 1;
        long[] hostCountArray = new long[totalTimePeriods];
        Long olderHostsCount = null;
        Long unknownHostsCount = null;
        for (Map<String, Object> row : rows) {
            long hostsCount = (Long) row.get("count");
            // time_period arrives as a Double, including the -1.0 older marker; intValue truncates
            // it.
            int timePeriod = ((Double) row.get("time_period")).intValue();
            if (timePeriod == -1) {
                olderHostsCount = hostsCount;
            } else {
                hostCountArray[timePeriod - 1] = hostsCount;
            }
            // Hosts not in any returned row remain in totalHostsCount and become the unknown bar.
            totalHostsCount -= hostsCount;
        }
        if (totalHostsCount > 0) {
            unknownHostsCount = totalHostsCount;
        }
        // For 6 periods with both extra bars present, 8 bars are allocated: unknown, older, then
        // periods 0 to 5.
        int barsCount = totalTimePeriods + (olderHostsCount != null ? 1 : 0) + (unknownHostsCount != null ? 1 : 0);
        String[][] labelsAndValues = new String[2][barsCount];
        int barIndex = 0;
        if (unknownHostsCount != null) {
            labelsAndValues[0][barIndex] = ResourceUtils.getResourceString("unknown");
            labelsAndValues[1][barIndex] = unknownHostsCount.toString();
            barIndex++;
        }
        if (olderHostsCount != null) {
            labelsAndValues[0][barIndex] = ResourceUtils.getResourceString("older");
            labelsAndValues[1][barIndex] = olderHostsCount.toString();
            barIndex++;
        }
        for (int timePeriod = 0; timePeriod < totalTimePeriods; timePeriod++) {
            // Periods without a returned row keep the array's default of 0.
            labelsAndValues[0][barIndex] = period.getTimePeriodLabel(timePoints, timePeriod);
            labelsAndValues[1][barIndex] = String.valueOf(hostCountArray[timePeriod]);
            barIndex++;
        }
        return labelsAndValues;
    }

    /**
     * Implementations return rows with a Long count and a Double time_period, using -1 for hosts
     * before timePoints[0].
     */
    protected abstract List<Map<String, Object>> getCountForTimePeriods(long domainId, long[] timePoints);

    @Override
    public String getDate(Parameters params) {
        return getFormattedDatePeriodInterval(params);
    }

    /**
     * Returns the same label for every layer; the arguments are ignored.
     */
    @Override
    public String getChartLayerLabel(String[][] labelsAndValues, int layer) {
        return ResourceUtils.getResourceString("chart-layer-0");
    }

    @Override
    public TableData getTableColumnValues(long domainId, Parameters params) throws SQLException {
        throw new UnsupportedOperationException();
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
}
