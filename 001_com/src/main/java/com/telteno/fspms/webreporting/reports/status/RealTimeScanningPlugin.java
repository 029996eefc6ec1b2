/*
 * Builds a chart of hosts under a domain, grouped by their reported real-time scanning status.
 * Status value 1 counts as enabled and 0 as disabled. Hosts with no reported status are added as
 * unknown, and the chart lists enabled, disabled and unknown in that order, leaving out any state
 * with no entry. The table methods all throw, so this plugin provides a chart only.
 */
package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.util.FCollections;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.springframework.jdbc.core.RowCallbackHandler;

public class RealTimeScanningPlugin extends AbstractChartTablePlugin {
    public static final String NAME = "realtimescanning";

    enum State {
        ENABLED, DISABLED, UNKNOWN;

        @Override
        public String toString() {
            // The enum name is the resource key, so the chart shows a localized label for each
            // state.
            return ResourceUtils.getResourceString(name());
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String[][] getChartLabelsAndValues(long domainId, Parameters params) {

        final Map<State, Long> configuration = new HashMap<State, Long>();
        
        final Map<String, Object> args = new HashMap<String, Object>();
        args.put("node_path", getNodePath(domainId));
        // The ids for the fixed status OID are looked up in the dictionary, and an empty result is
        // bound as null.
        args.put("oid_ids", FCollections.normalizeNullOrEmptyToNull(getOidIds("1.3.6.1.4.1.2213.12.2.111.10")));

        dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT COUNT(*) as count, value FROM status " +
                        "LEFT JOIN domain_tree ON domain_tree.id = status.domain_id " +
                        "WHERE node_path LIKE CONCAT (:node_path, '%') AND oid_id IN (:oid_ids) " +
                        "GROUP BY value",
                args,
                new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        // Each distinct status value gives one group. A value other than 0 or 1
                        // makes getState throw, which stops the query and the whole chart.
                        configuration.put(getState(rs.getString("value")), rs.getLong("count"));
                    }
                });

        // Only the total per state is compared with the host count. For example, 10 hosts with 6
        // enabled and 3 disabled gives 1 unknown. If the known count is 10 or more, no UNKNOWN
        // entry is made.
        long unknownHostsCount = getUnknownHostsCount(configuration, domainId);
        if ( unknownHostsCount > 0 ) {
            configuration.put(State.UNKNOWN, unknownHostsCount);
        }

        // The arrays are sized to the states actually present, and insertIndex moves on only when
        // a state is written. So with just ENABLED and UNKNOWN, those two fill slots 0 and 1 with
        // no gap.
        String[][] labelsAndValues = new String[2][configuration.size()];
        int insertIndex = 0;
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
        if ( value == 1 ) {
            return State.ENABLED;
        }
        if ( value == 0 ) {
            return State.DISABLED;
        }
        // A non-numeric value fails earlier, in parseInt, with a NumberFormatException.
        throw new IllegalArgumentException("Invalid value of real-time scanning status value: "+valueStr );
    }

    /**
     * Hosts without a reported real-time scanning status are counted in the UNKNOWN status of the chart.
     */
    private long getUnknownHostsCount(Map<State, Long> configuration, Long domainId) {
        final long hostsCount = getHostsCount(domainId);
        long knownHosts = 0;
        for (Long value : configuration.values()) {
            knownHosts += value;
        }

        if ( knownHosts < hostsCount ) {
            return hostsCount - knownHosts;
        }
        return 0;
    }

    private boolean addState(State state, Map<State, Long> configuration, String[][] labelsAndValues, int insertIndex) {
        if ( configuration.containsKey(state ) ) {
            labelsAndValues[0][insertIndex] = state.toString();
            labelsAndValues[1][insertIndex] = configuration.get(state).toString();
            return true;
        }
        return false;
    }

    @Override
    public String getTitle(Parameters params, String mode, Locale locale) {
        // The title is optional, unlike the product summary title.
        return ResourceUtils.getOptionalResourceString("title", locale);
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
