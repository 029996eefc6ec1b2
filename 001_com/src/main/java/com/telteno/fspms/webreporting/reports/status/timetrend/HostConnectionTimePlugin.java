/*
 * Supplies the per-period host counts behind a chart of when hosts last connected, bucketing each
 * host under a domain by its last connection time. The shared base class turns the rows into bars,
 * and the title names the selected time period, defaulting to all time.
 */
package com.telteno.fspms.webreporting.reports.status.timetrend;

import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.webreporting.reports.alerts.TimePeriodFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class HostConnectionTimePlugin extends TimeTrendPluginBase {

    public static final String NAME = "hostconnectiontime";

    public HostConnectionTimePlugin(TimeSource timeSource) {
        super(timeSource);
    }

    public String getName() {
        return NAME;
    }

    @Override
    protected List<Map<String, Object>> getCountForTimePeriods(long domainId, long[] timePoints) {
        Map<String, Object> args = new HashMap<>();
        args.put("node_path", getNodePath(domainId));
        // With 7 time points, time_periods is 5, start is point 0 and duration runs to point 5; a
        // connection at start+250 of a 500 duration gives CEILING(2.5) = 3, and one past point 5
        // gives 6, the base class's final bar. The 1.0 factor makes the count a double so the
        // division is not integer division.
        args.put("time_periods", 1.0 * (timePoints.length - 2));
        args.put("start_time", timePoints[0]);
        args.put("time_duration", timePoints[timePoints.length - 2] - timePoints[0]);
        // Hosts whose last connection is at or before start_time are counted in a second row
        // tagged -1.0, which the base class shows as the older bar.
        return dbOperations.getNamedParameterJdbcOperations().queryForList(
                "SELECT COUNT(1) AS count, CEILING(:time_periods * (last_connection_time - :start_time) / :time_duration) AS time_period " +
                        "FROM domain_tree host " +
                        "JOIN host_connection_info c ON host.id = c.domain_id " +
                        "WHERE node_path LIKE CONCAT(:node_path, '%') " +
                        "AND last_connection_time > :start_time " +
                        "GROUP BY time_period " +
                        "UNION ALL " +
                        "SELECT COUNT(1) AS count, -1.0 AS time_period " +
                        "FROM domain_tree host " +
                        "JOIN host_connection_info c ON host.id = c.domain_id " +
                        "WHERE node_path LIKE CONCAT(:node_path, '%') " +
                        "AND last_connection_time <= :start_time " +
                        "GROUP BY time_period " +
                        "ORDER BY time_period ASC", args);
    }

    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getResourceString("title", locale,
                new Object[]{TimePeriodFactory.getTimePeriod(params, "alltime").getVisibleName()});
    }

}
