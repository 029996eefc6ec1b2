/*
 * Shared base for time trend chart plugins: a subclass supplies per-bucket counts for a domain,
 * and this class turns them into chart labels and values. It builds time points from the chosen
 * period and the current time, then asks getCountForTimePeriods for rows with count and
 * time_period columns. It lays out the bars in this order: unknown, older, then one per period.
 * Table output is not supported, and those methods always throw.
 */
package com.telteno.fspmwr.reports.status.timetrend;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;
import com.telteno.fspmwr.reports.alerts.TimePeriod;
import com.telteno.fspmwr.reports.alerts.TimePeriodFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

abstract class TimeTrendPluginBase extends AbstractChartTablePlugin {
	TimeTrendPluginBase(TimeSource timeSource) {
		super(timeSource);
	}

	@Override
	public String[][] getChartLabelsAndValues(Long domainId, Parameters params) throws SQLException {		
		TimePeriod period = TimePeriodFactory.getTimePeriod(params, "alltime");
		long lastRealTimestamp = timeSource.getTime();
		long[] timePoints = period.getTimePoints(lastRealTimestamp);
		// Rows must carry count as a Long and time_period as a Double. The value -1 marks hosts at
		// or before the first time point, and values 1 through length - 1 map to hostCountArray
		// index 0 upward.
		List<Map<String, Object>> rows = getCountForTimePeriods(domainId, timePoints);
        
        // hostCountArray[0] is for time targets from the first to the second time point,
        // hostCountArray[1] is for time targets from the second up to the third time point and so on.
        long totalHostsCount = getHostsCount(domainId);
        int totalTimePeriods = timePoints.length - 1;
        long[] hostCountArray = new long[totalTimePeriods];
        // A null count means that bar is left out; a non-null count adds one bar.
        Long olderHostsCount = null;
        Long unknownHostsCount = null;
        
        for (Map<String, Object> row : rows) {
            long hostsCount = (Long) row.get("count");
            int timePeriod = ((Double) row.get("time_period")).intValue();
            if (timePeriod == -1) { // Hosts whose last_connection_time is not after the start time
                olderHostsCount = LongUtils.asLong(hostsCount);
            } else {
                hostCountArray[timePeriod - 1] = hostsCount;
            }
            // Every counted row is subtracted, so what remains of getHostsCount is the hosts no
            // bucket reported; these are shown as unknown.
            totalHostsCount -= hostsCount;
        }
        // Only a positive remainder gets a bar; zero or a negative value leaves unknownHostsCount
        // null.
        if (totalHostsCount > 0) {
            unknownHostsCount = LongUtils.asLong(totalHostsCount);
        }
        
        // Example: 4 time points give 3 period bars, and with both older and unknown present the
        // chart has 5 bars.
        int barsCount = totalTimePeriods + (olderHostsCount != null ? 1 : 0) + (unknownHostsCount != null ? 1 : 0);
        String[][] labelsAndValues = new String[2][barsCount];
        int barIndex = 0;
        if (unknownHostsCount != null) {
            labelsAndValues[0][barIndex] = ResourceUtils.getResourceString("unknown");
            labelsAndValues[1][barIndex] = unknownHostsCount.toString();
            ++barIndex;
        }
        if (olderHostsCount != null) {
            labelsAndValues[0][barIndex] = ResourceUtils.getResourceString("older");
            labelsAndValues[1][barIndex] = olderHostsCount.toString();
            ++barIndex;
        }
        // A period with no row keeps the zero it got when the array was created, so every period
        // still gets a bar.
        for (int timePeriod = 0; timePeriod < totalTimePeriods; ++timePeriod) {
            labelsAndValues[0][barIndex] = period.getTimePeriodLabel(timePoints, timePeriod);
            labelsAndValues[1][barIndex] = String.valueOf(hostCountArray[timePeriod]);
            ++barIndex;
        }
        
        return labelsAndValues;
	}

	protected abstract List<Map<String, Object>> getCountForTimePeriods(Long domainId, long[] timePoints);

	@Override
    public String getDate(Parameters params) {
		return getFormattedDatePeriodInterval(params);
	}

	@Override
	public String getChartLayerLabel(String[][] chartLabelsAndValues, int chartLayer) {
		// Returns the same label for every layer, whatever the arguments.
		return ResourceUtils.getResourceString("chart-layer-0");
	}
	
	@Override
	public TableData getTableColumnValues(Long domainId, Parameters params) throws SQLException {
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
