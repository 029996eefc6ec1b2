/*
 * Counts the hosts under a domain by real-time scanning state for a chart, with no table output.
 * getChartLabelsAndValues groups status rows for one OID under the domain's node path and maps
 * each stored value to a State through getState. It then adds an UNKNOWN count from
 * getUnknownHostsCount and lays the states out with addState in a fixed order. The state-to-count
 * map is the data these helpers share, and it must hold every reported state before the unknown
 * count is taken.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.springframework.jdbc.core.RowCallbackHandler;

public class RealTimeScanningPlugin extends AbstractChartTablePlugin {

	public static final String NAME = "realtimescanning";

	/**
	 * Chart labels come from toString, which looks up a resource string keyed by the constant's
	 * name, such as "ENABLED".
	 */
	enum State {
		ENABLED,
		DISABLED,
		UNKNOWN;
		
		public String toString() {
			return ResourceUtils.getResourceString(name());
		}
	}

	public RealTimeScanningPlugin() {
	}

	public String getName() {
		return NAME;
	}

	public String[][] getChartLabelsAndValues(Long domainId, Parameters params) throws SQLException {
		final Map<State, Long> configuration = new HashMap<State, Long>();

		final Map<String, Object> args = new HashMap<String, Object>();
		args.put("node_path", getNodePath(domainId));
		args.put("oid_ids", getOidIdsIfAny("1.3.6.1.4.1.2213.12.2.111.10"));
		dbOperations.getNamedParameterJdbcOperations().query("SELECT COUNT(*) as count, value FROM status LEFT JOIN domain_tree ON domain_tree.id = status.domain_id" +
				" WHERE node_path LIKE CONCAT (:node_path, '%') AND oid_id IN (:oid_ids)" +
				" GROUP BY value", args, new RowCallbackHandler() {
					public void processRow(ResultSet rs) throws SQLException {
						// Each grouped value becomes one map entry; a value other than 0 or 1
						// makes getState throw, which aborts the whole chart.
						configuration.put(getState(rs.getString("value")), LongUtils.asLong(rs.getLong("count")));
					}
				});
		
		long unknownHostsCount = getUnknownHostsCount(configuration, domainId);
		// UNKNOWN is added only when positive, so the array sized below has exactly one column per
		// state that has hosts.
		if (unknownHostsCount > 0) {
			configuration.put(State.UNKNOWN, LongUtils.asLong(unknownHostsCount));
		}
		
		String[][] labelsAndValues = new String[2][configuration.size()];
		int insertIndex = 0;
		// The order is fixed as ENABLED, DISABLED, UNKNOWN, and the index advances only after a
		// write, so missing states leave no gaps; with only DISABLED and UNKNOWN present, they
		// fill columns 0 and 1.
		if (addState(State.ENABLED, configuration, labelsAndValues, insertIndex)) {
			insertIndex++;
		}
		if (addState(State.DISABLED, configuration, labelsAndValues, insertIndex)) {
			insertIndex++;
		}
		addState(State.UNKNOWN, configuration, labelsAndValues, insertIndex);
		
		return labelsAndValues;
	}

	private State getState(String valueStr) {
		int value = Integer.parseInt(valueStr);
		if (value == 1) {
			return State.ENABLED;
		} else if (value == 0) {
			return State.DISABLED;
		} else {
			throw new IllegalArgumentException("Invalid value of real-time scanning status value: "+valueStr);
		}
	}

	/**
	 * Returns the domain's hosts minus the hosts with a reported state; 10 hosts with 6 enabled
	 * and 3 disabled gives 1, while reported counts at or above the host count give 0.
	 */
	private long getUnknownHostsCount(Map<State, Long> configuration, Long domainId) {
		long hostsCount = getHostsCount(domainId);
		long knownHosts = 0;
		for (Long value : configuration.values()) {
			knownHosts += value;
		}
		if (knownHosts < hostsCount) {
			return hostsCount - knownHosts;
		} else {
			return 0;
		}
	}

	/**
	 * Writes the label to row 0 and the count to row 1 at insertIndex, and returns whether it
	 * wrote so that the caller knows whether to advance.
	 */
	private boolean addState(State state, Map<State, Long> configuration, String[][] labelsAndValues, int insertIndex) {
		if (configuration.containsKey(state)) {
			labelsAndValues[0][insertIndex] = state.toString();
			labelsAndValues[1][insertIndex] = configuration.get(state).toString();
			return true;
		} else {
			return false;
		}
	}

	public String getTitle(Parameters params, String mode) {
		return ResourceUtils.getOptionalResourceString("title");
	}

	/**
	 * Only the chart is supported; each table method throws UnsupportedOperationException.
	 */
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
