/*
 * Supplies per-period host counts for a time trend chart limited to hosts that have a status row
 * for one fixed OID, bucketed by each host's last connection time; the base class builds the bars.
 * The title combines the selected time period with the release date string of the latest database
 * update, or a fixed unknown text when none is available.
 */
package com.telteno.fspms.webreporting.reports.status.timetrend;

import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.dbupdate.DbUpdate;
import com.telteno.fspms.api.dbupdate.WaitingForDbUpdatesException;
import com.telteno.fspms.webreporting.WebReportingAccessor;
import com.telteno.fspms.webreporting.reports.alerts.TimePeriodFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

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
    protected List<Map<String, Object>> getCountForTimePeriods(long domainId, long[] timePoints) {
        Map<String, Object> args = new HashMap<>();
        args.put("node_path", getNodePath(domainId));
        // The OID string is mapped to its database key through the OID dictionary, to match
        // status.oid_id.
        args.put("oid_id", getOidDictionary().getKey("1.3.6.1.4.1.2213.12.2.120"));
        // Period numbering uses the same formula as the host connection time chart: 1 up to
        // length-2 inside the range, length-1 for connections after timePoints[length-2], and -1.0
        // for those at or before start_time.
        args.put("time_periods", 1.0 * (timePoints.length - 2));
        args.put("start_time", timePoints[0]);
        args.put("time_duration", timePoints[timePoints.length - 2] - timePoints[0]);
        // Hosts without a status row for this OID appear in neither query, so they fall into the
        // base class's unknown bar.
        return dbOperations.getNamedParameterJdbcOperations().queryForList(
                "SELECT COUNT(1) AS count, CEILING(:time_periods * (last_connection_time - :start_time) / :time_duration) AS time_period " +
                        "FROM domain_tree host " +
                        "JOIN host_connection_info c ON c.domain_id = host.id " +
                        "JOIN status s ON s.domain_id = host.id " +
                        "WHERE node_path LIKE CONCAT(:node_path, '%') " +
                        "AND oid_id = :oid_id " +
                        "AND last_connection_time > :start_time " +
                        "GROUP BY time_period " +
                        "UNION ALL " +
                        "SELECT COUNT(1) AS count, -1.0 AS time_period " +
                        "FROM domain_tree host " +
                        "JOIN host_connection_info c ON c.domain_id = host.id " +
                        "JOIN status s ON s.domain_id = host.id " +
                        "WHERE node_path LIKE CONCAT(:node_path, '%') " +
                        "AND oid_id = :oid_id " +
                        "AND last_connection_time <= :start_time " +
                        "GROUP BY time_period " +
                        "ORDER BY time_period ASC", args);
    }

    /**
     * The title arguments are the visible period name, defaulting to all time, followed by the
     * release date text.
     */
    public String getTitle(Parameters params, String mode, Locale locale) {
        return ResourceUtils.getResourceString("title", locale,
                new Object[]{TimePeriodFactory.getTimePeriod(params, "alltime").getVisibleName(),
                        getLatestDbInstallationTime()}
        );
    }

    /**
     * A WaitingForDbUpdatesException, a null latest update or a null release date string each
     * yields the unknownDbInstallationTime text.
     */
    public String getLatestDbInstallationTime() {
        Optional<DbUpdate> dbUpdate = Optional.empty();
        try {
            dbUpdate = Optional.ofNullable(WebReportingAccessor.getDbUpdateService().getLatestDbUpdate());
        } catch (WaitingForDbUpdatesException e) {
            // Database updates are not available yet; the installation time is reported as unknown.
        }
        final String releaseDateString = dbUpdate.map(DbUpdate::getReleaseDateString)
                .orElse(null);
        return releaseDateString != null ? releaseDateString
                : ResourceUtils.getResourceString("unknownDbInstallationTime");
    }
}
