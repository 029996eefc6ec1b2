/*
 * Supplies the host connection trend. For hosts under a domain, it counts domain_tree rows by the
 * time bucket their last_connection_time falls in, and leaves bar building and labels to
 * TimeTrendPluginBase.
 */
package com.telteno.fspmwr.reports.status.timetrend;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspmwr.reports.alerts.TimePeriodFactory;

import java.util.HashMap;
import java.util.List;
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
	protected List<Map<String, Object>> getCountForTimePeriods(Long domainId, long[] timePoints) {
		Map<String, Object> args = new HashMap<String, Object>();
		
		args.put("node_path", getNodePath(domainId));
        // Multiplying by 1. makes the bucket count a double, so the SQL division is fractional.
        // The buckets span timePoints[0] to timePoints[length - 2].
        args.put("time_periods", 1. * (timePoints.length - 2));
        args.put("start_time", LongUtils.asLong(timePoints[0]));
        args.put("time_duration", LongUtils.asLong(timePoints[timePoints.length - 2] - timePoints[0]));
                
        // The second query puts rows at or before the start into bucket -1.0. Example with points
        // 0, 10, 20, 30: periods is 2 and duration is 20, so a connection at 15 gives CEILING(1.5)
        // = 2 and one at 25 gives 3.
        return dbOperations.getNamedParameterJdbcOperations().queryForList(
                "SELECT COUNT(*) as count, CEILING (:time_periods * (last_connection_time - :start_time) / :time_duration) as time_period " +
                "FROM domain_tree " +
                "WHERE node_path LIKE CONCAT (:node_path, '%') AND last_connection_time > :start_time " +
                "GROUP BY time_period " +
                "UNION ALL " +
                "SELECT COUNT(*) as count, -1.0 as time_period " +
                "FROM domain_tree " +
                "WHERE node_path LIKE CONCAT (:node_path, '%') AND last_connection_time <= :start_time " +
                "GROUP BY time_period " +
                "ORDER BY time_period ASC",
                args);
	}
	
	@Override
	public String getTitle(Parameters params, String mode) {
		return ResourceUtils.getResourceString("title",
				new Object[] { TimePeriodFactory.getTimePeriod(params, "alltime").getVisibleName() });
	}
}
