/*
 * Supplies the virus definitions updating time trend. It counts status rows for one OID, joined to
 * hosts under the domain, by the time bucket of the host's last_connection_time, and
 * TimeTrendPluginBase turns the counts into bars. Its title also shows when the latest virus
 * database update was installed, as read from the update API.
 */
package com.telteno.fspmwr.reports.status.timetrend;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.aua.AuaException;
import com.telteno.fspms.api.aua.DbUpdate;
import com.telteno.fspmwr.WebReportingContext;
import com.telteno.fspmwr.reports.alerts.TimePeriodFactory;
import com.telteno.fspmwr.reports.status.VirusDefinitionsPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class VirusDefinitionsUpdatingTimePlugin extends TimeTrendPluginBase {

    public static final String NAME = "virusdefinitionsupdatingtime";

    public VirusDefinitionsUpdatingTimePlugin(TimeSource timeSource) {
        super(timeSource);
    }
    
    public String getName() {
        return NAME;
    }

	@Override
	protected List<Map<String, Object>> getCountForTimePeriods(Long domainId, long[] timePoints) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("node_path", getNodePath(domainId));
		// The OID string is mapped to its database id, so only status rows of that single OID are
		// counted.
		args.put("oid_id", getOidDictionary().mapOidToId("1.3.6.1.4.1.2213.12.2.120"));
		args.put("time_periods", 1. * (timePoints.length - 2));
		args.put("start_time", LongUtils.asLong(timePoints[0]));
        args.put("time_duration", LongUtils.asLong(timePoints[timePoints.length - 2] - timePoints[0]));
		
		// Uses the same bucketing as the host connection plugin, with bucket -1.0 for rows at or
		// before timePoints[0]. Rows are ordered so that -1 comes first.
		return dbOperations.getNamedParameterJdbcOperations().queryForList(
                "SELECT COUNT(*) as count, CEILING (:time_periods * (last_connection_time - :start_time) / :time_duration) as time_period " +
                "FROM status " +
                "JOIN domain_tree ON domain_tree.id = status.domain_id " +
                "WHERE node_path LIKE CONCAT (:node_path, '%') AND oid_id = :oid_id AND last_connection_time > :start_time " +
                "GROUP BY time_period " +
                "UNION ALL " +
                "SELECT COUNT(*) as count, -1.0 as time_period " +
                "FROM status " +
                "JOIN domain_tree ON domain_tree.id = status.domain_id " +
                "WHERE node_path LIKE CONCAT (:node_path, '%') AND oid_id = :oid_id AND last_connection_time <= :start_time " +
                "GROUP BY time_period " +
                "ORDER BY time_period ASC",
                args);
	}
	
	@Override
	public String getTitle(Parameters params, String mode) {
		return ResourceUtils.getResourceString("title",
				new Object[] {TimePeriodFactory.getTimePeriod(params, "alltime").getVisibleName(),
						getLatestDbInstallationTime()});
	}
	
    /**
     * Returns the formatted install time of the newest update that
     * VirusDefinitionsPlugin.isVirusDbUpdate accepts, or otherwise the "unknownDbInstallationTime"
     * text.
     */
    public String getLatestDbInstallationTime() {	        
        try {
			List<DbUpdate> dbUpdates = WebReportingContext.getAuaApi().getUpdates();
			// The value stays -1 if no virus update is found. Because the test is > 0, an install
			// time of 0 also counts as unknown.
			long latestInstallationTime = -1;
			for (DbUpdate dbUpdate : dbUpdates) {
				if (VirusDefinitionsPlugin.isVirusDbUpdate(dbUpdate) && dbUpdate.getInstalled() > latestInstallationTime)
					latestInstallationTime = dbUpdate.getInstalled();
			}
			// The install time is multiplied by 1000L before formatDate, which keeps the
			// multiplication in long arithmetic.
			return latestInstallationTime > 0 ? formatDate(latestInstallationTime * 1000L) :  ResourceUtils.getResourceString("unknownDbInstallationTime");
		} catch (AuaException ex) {
			return ResourceUtils.getResourceString("unknownDbInstallationTime");
		}
    }
}
