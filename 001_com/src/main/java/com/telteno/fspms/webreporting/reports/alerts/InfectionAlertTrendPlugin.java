/*
 * Builds a chart series counting infection alerts per time bucket for one domain subtree. The
 * "trend" parameter selects a TimePeriod, which supplies bucket boundaries relative to the current
 * time. The database maps each alert time to a 1-based bucket number with CEILING. Those counts
 * are then placed into a label/value array pre-filled with "0", so buckets with no alerts still
 * appear. The table methods throw UnsupportedOperationException, so this plugin gives chart output
 * only.
 */
package com.telteno.fspms.webreporting.reports.alerts;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class InfectionAlertTrendPlugin extends AbstractChartTablePlugin {

	public static final String NAME = "infectiontrend";

	public String getName() {
		return NAME;
	}

	@Override
	public String[][] getChartLabelsAndValues(long domainId, Parameters params) {
		TimePeriod timePeriod = TimePeriodFactory.getTimePeriod(params, "alltime");

		// Boundaries are computed from the current time supplied by the inherited timeSource. Both
		// the SQL and the labels below use this same array.
		long[] timePoints = timePeriod.getTimePoints(timeSource.getTime());

		// With L boundaries, bucket = CEILING((L-2)*(time-t0)/(t[L-2]-t0)), which treats the
		// buckets as equal width. For example, with points 0,10,20,30: time 5 gives 1, 15 gives 2,
		// 25 gives 3, and 10 gives 1, so each upper edge is inclusive. Because of the "time > t0"
		// filter, the result is at least 1.
		List<Map<String, Object>> values = dbOperations
				.queryForList(
						"SELECT COUNT(*) as count, CEILING (?*(time-?) / ?) AS time_period "
								+ "FROM infection_alerts LEFT JOIN alerts ON alerts.id = infection_alerts.alert_id "
								+ "                    LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id WHERE (node_path LIKE CONCAT (?, '%')) "
								+ "AND time > ?" + " GROUP BY time_period ORDER BY time_period",
						1.0 * (timePoints.length - 2), timePoints[0], timePoints[timePoints.length - 2] - timePoints[0],
						getNodePath(domainId), timePoints[0]);

		// L boundary points delimit L-1 buckets, one bar each.
		int totalTimePeriods = timePoints.length - 1; // nr. of pipelines
														// in graphics

		String[][] labelsAndValues = new String[2][totalTimePeriods];

		for (int i = 0; i < totalTimePeriods; i++) {
			labelsAndValues[0][i] = timePeriod.getTimePeriodLabel(timePoints, i);
			labelsAndValues[1][i] = "0";
		}

		for (Map<String, Object> row : values) {
			// The -1 turns the 1-based CEILING result into an array index. Rows that fall outside
			// the buckets are ignored by the range check.
			int index = ((Double) row.get("time_period")).intValue() - 1;
			if (index >= 0 && index < totalTimePeriods) {
				labelsAndValues[1][index] = row.get("count").toString();
			}
		}
		return labelsAndValues;
	}

	@Override
	public String getTitle(Parameters parameters, String computerId, Locale locale) {
		TimePeriod timePeriod = TimePeriodFactory.getTimePeriod(parameters, "alltime");
		return ResourceUtils.getOptionalResourceString("title", locale, timePeriod.getVisibleName());
	}

	@Override
	public String getDate(Parameters parameters) {
		return getFormattedDatePeriodInterval(parameters);
	}

	/**
	 * The chart has one layer, so every layer index gets the same label.
	 */
	public String getChartLayerLabel(String[][] labelsAndValues, int layer) {
		return ResourceUtils.getResourceString("chart-layer-0");
	}

	@Override
	public TableData getTableColumnValues(long domainId, Parameters parameters) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTableColumnCount(Parameters parameters) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] getTableColumnHeaderNames(Parameters parameters) {
		throw new UnsupportedOperationException();
	}

	public String getTableColumnType(Parameters parameters, int col) {
		throw new UnsupportedOperationException();
	}

}
