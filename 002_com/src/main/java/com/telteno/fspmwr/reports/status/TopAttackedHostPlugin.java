/*
 * Charts up to ten hosts with the most recent attacks by reusing PropertyPlugin's table instead of
 * running its own query. getTopAttackedHosts asks that plugin for a host name column and an attack
 * count column, then keeps the hosts with a positive count in table order. getChartLabelsAndValues
 * copies them into a label/count array. Only the chart is supported, and each table method throws
 * UnsupportedOperationException.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;
import com.telteno.fspmwr.reports.property.PropertyPlugin;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

/**
 * Top attacked hosts plugin.
 *
 */
public class TopAttackedHostPlugin extends AbstractChartTablePlugin {

	public static final String NAME = "topattackedhost";

	private static final int MAX_CHART_RECORDS = 10;

	public TopAttackedHostPlugin() {
	}

	public String getName() {
		return NAME;
	}

	public String[][] getChartLabelsAndValues(Long domainId, Parameters params) throws SQLException {
		final LinkedHashMap<String, Long> hostToAttacks = getTopAttackedHosts(domainId, params);

		String[][] labelsAndValues = new String[2][hostToAttacks.size()];
		int index = 0;
		for (Map.Entry<String, Long> entry : hostToAttacks.entrySet()) {
			labelsAndValues[0][index] = entry.getKey();
			labelsAndValues[1][index] = entry.getValue().toString();
			index++;
		}
		return labelsAndValues;
	}

	private LinkedHashMap<String, Long> getTopAttackedHosts(Long domainId, Parameters params) throws SQLException {
		PropertyPlugin propertyPlugin = new PropertyPlugin();

		// These calls overwrite "columns" and "sort" on the caller's Parameters object, so the
		// caller still sees the new values after this method returns.
		params.setParameter("columns", "HostName,RecentAttacksCount");
		params.setParameter("sort", "-2");
		TableData table = propertyPlugin.getTableColumnValues(domainId, params);

		LinkedHashMap<String, Long> hostToAttacks = new LinkedHashMap<String, Long>();

		// Only the first MAX_CHART_RECORDS rows are read, and a row with a null or zero count is
		// skipped but still uses one of them, so the chart can show fewer than ten hosts.
		for (int i=0;i<Math.min(table.getRowCount(), MAX_CHART_RECORDS);i++) {
			String countAsString = table.getValue(i, 1);
			long count = countAsString != null ? Long.parseLong(countAsString) : 0;
			if (count > 0) {
				// LinkedHashMap keeps the table's row order for the chart; a repeated host name
				// keeps its first position but takes the later count.
				hostToAttacks.put(table.getValue(i, 0), count);
			}
		}
		return hostToAttacks;
	}

	public String getTitle(Parameters params, String mode) {
		return ResourceUtils.getResourceString("title");
	}

	public boolean tableContainsHosts() {
		return true;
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

	public TableData getTableColumnValues(Long domainId, Parameters params) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
