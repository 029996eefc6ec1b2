/*
 * Charts the ten most frequent infection names within a domain subtree, ordered by descending
 * count. As in the host chart, acknowledged alerts are excluded unless all info is requested. Each
 * result row becomes one label/value pair. The table methods throw UnsupportedOperationException.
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

public class TopInfectionsPlugin extends AbstractChartTablePlugin {

	public static final String NAME = "topinfection";

	public String getName() {
		return NAME;
	}

	@Override
	public String[][] getChartLabelsAndValues(long domainId, Parameters params) {
		String newAlertsCondition = isAllInfoRequest(params) ? "" : " AND alerts.ack=false ";

		// replaceAll inserts the filter into a space-padded slot, so "AND infection_name" is still
		// separated from the preceding text whether the filter is empty or not. The filter text
		// contains no "$" or "\", so replaceAll inserts it literally.
		List<Map<String, Object>> values = dbOperations.queryForList(
				"SELECT COUNT(*) as count, infection_name "
						+ "FROM infection_alerts LEFT JOIN alerts ON alerts.id = infection_alerts.alert_id "
						+ "                    LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id "
						+ "WHERE (node_path LIKE CONCAT (?, '%'))" + " @newAlertsCondition@ ".replaceAll("@newAlertsCondition@", newAlertsCondition)
						+ "AND infection_name IS NOT NULL" + " GROUP BY infection_name ORDER BY count DESC LIMIT 10",

				getNodePath(domainId));

		// Array width equals the row count, at most 10 because of LIMIT.
		String[][] labelsAndValues = new String[2][values.size()];
		for (int i = 0; i < values.size(); i++) {
			Map<String, Object> row = values.get(i);
			// The IS NOT NULL condition ensures infection_name is present before toString is
			// called.
			labelsAndValues[0][i] = row.get("infection_name").toString();
			labelsAndValues[1][i] = row.get("count").toString();
		}
		return labelsAndValues;
	}

	@Override
	public String getTitle(Parameters params, String computerId, Locale locale) {
		return ResourceUtils.getResourceString("title-" + (isAllInfoRequest(params) ? 0 : 1), locale);
	}

	@Override
	public String getDate(Parameters parameters) {
		// Unlike the sibling plugins, this passes "alltime" as a second argument to the inherited
		// date formatter.
		return getFormattedDatePeriodInterval(parameters, "alltime");
	}

	public TableData getTableColumnValues(long domainId, Parameters parameters) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public int getTableColumnCount(Parameters parameters) {
		throw new UnsupportedOperationException();
	}

	public String[] getTableColumnHeaderNames(Parameters parameters) {
		throw new UnsupportedOperationException();
	}

	public String getTableColumnType(Parameters parameters, int col) {
		throw new UnsupportedOperationException();
	}

}
