/*
 * Charts how many hosts under a domain report each virus definition database version, and puts the
 * newest version offered by the update server into the title. The chart query groups status rows
 * by version; the ten highest values get their own bars, lower ones are merged into an "older"
 * bar, and hosts with no report become an "unknown" bar. isVirusDbUpdate filters update entries
 * against a fixed identifier list, and getLatestVirusDbVersionOnServer uses it to pick the title
 * version. The table methods throw UnsupportedOperationException.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.aua.AuaException;
import com.telteno.fspms.api.aua.DbUpdate;
import com.telteno.fspmwr.WebReportingContext;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class VirusDefinitionsPlugin extends AbstractChartTablePlugin {
	public static final String NAME = "virusdefinitions";

	private static final int MAX_DB_VERSION_BARS = 10;
	/**
	 * Identifiers that count as virus database updates; List.contains matches them exactly and
	 * with case.
	 */
	private static final List<String> VIRUS_DB_IDENTIFIERS = Arrays.asList(new String[] {
			"aquawin32",
			"avmisc",
			"avpe",
			"hydrawin",
			"libradb",
			"oriondb"});

	public static boolean isVirusDbUpdate(DbUpdate dbUpdate) {
		return VIRUS_DB_IDENTIFIERS.contains(dbUpdate.getIdentifier());
	}

	public String getName() {
		return NAME;
	}

	public String[][] getChartLabelsAndValues(Long domainId, Parameters params) throws SQLException {
		final Map<String, Object> args = new HashMap<String, Object>();
		args.put("node_path", getNodePath(domainId));
		args.put("oid_ids", getOidIdsIfAny("1.3.6.1.4.1.2213.12.2.125"));
		List<Map<String, Object>> rows = dbOperations.getNamedParameterJdbcOperations().queryForList("SELECT COUNT(*) as count, value FROM status" +
				" LEFT JOIN domain_tree ON domain_tree.id = status.domain_id" +
				" WHERE node_path LIKE CONCAT (:node_path, '%') AND oid_id IN (:oid_ids)" +
				" GROUP BY value" +
				" ORDER BY value DESC", args);
		long hostsCount = getHostsCount(domainId);
		long olderBarValue = 0;

		LinkedHashMap<String, Long> values = new LinkedHashMap<String, Long>();
		int barIndex = 0;
		// Rows arrive with the highest value first; for example, 12 rows give bars for the first
		// 10 and sum the last 2 into olderBarValue, while every row, bar or not, is subtracted
		// from the host count.
		for (Map<String, Object> row : rows) {
			long count = (Long) row.get("count");
			if (barIndex < MAX_DB_VERSION_BARS) {
				values.put(row.get("value").toString(), LongUtils.asLong(count));
			} else {
				olderBarValue += count;
			}
			hostsCount -= count;
			barIndex++;
		}

		if (olderBarValue > 0) {
			values.put(ResourceUtils.getResourceString("older") , LongUtils.asLong(olderBarValue));
		}
		// Whatever host count is left after subtracting all reported rows becomes the unknown bar;
		// 100 hosts with 90 reported gives 10.
		if (hostsCount > 0) {
			values.put(ResourceUtils.getResourceString("unknown"), LongUtils.asLong(hostsCount));
		}
		String[][] labelsAndValues = new String[2][values.size()];
		// The array is filled from the end, so it reads unknown, older, then versions from lowest
		// to highest, the reverse of insertion order.
		int index = values.size()-1;
		for (Map.Entry<String, Long> entry : values.entrySet()) {
			labelsAndValues[0][index] = entry.getKey();
			labelsAndValues[1][index] = entry.getValue().toString();
			index--;
		}
		return labelsAndValues;
	}

	public String getTitle(Parameters params, String mode) {
		return ResourceUtils.getResourceString("title", new Object[] {getLatestVirusDbVersionOnServer()});
	}

	private String getLatestVirusDbVersionOnServer() {
		try {
			final List<DbUpdate> dbUpdates = WebReportingContext.getAuaApi().getUpdates();
			String latestDbVersion = "";
			for (DbUpdate dbUpdate : dbUpdates) {
				if (isVirusDbUpdate(dbUpdate)) {
					String dbVersion = dbUpdate.getDbUpdateVersion();
					// compareToIgnoreCase orders versions as text, ignoring case; because the
					// search starts from an empty string, any non-empty version wins the first
					// comparison.
					if (!StringUtils.isNullOrEmpty(dbVersion) && dbVersion.compareToIgnoreCase(latestDbVersion) > 0) {
						latestDbVersion = dbVersion;
					}
				}
			}

			return !StringUtils.isNullOrEmpty(latestDbVersion) ? latestDbVersion : ResourceUtils.getResourceString("unknownDbVersion");
		} catch (AuaException ex) {
			return ResourceUtils.getResourceString("unknownDbVersion");
		}
	}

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
