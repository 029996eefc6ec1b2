/*
 * Charts the ten domain nodes with the most infection alerts within a domain subtree. Each alert
 * is joined to its node and to three status rows aliased wins, dns and ip, and the grouped rows
 * come back in descending count order. Unless the request asks for all info, only unacknowledged
 * alerts are counted. A RowCallbackHandler fills two parallel lists, which become the label and
 * value arrays. The table methods throw UnsupportedOperationException.
 */
package com.telteno.fspms.webreporting.reports.alerts;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.avalon.framework.parameters.Parameters;
import org.springframework.jdbc.core.RowCallbackHandler;

public class TopInfectedHostsPlugin extends AbstractChartTablePlugin {

	public static final String NAME = "topinfectedhost";

	public String getName() {
		return NAME;
	}

	@Override
	public String[][] getChartLabelsAndValues(long domainId, Parameters params) {
		// The filter is padded with spaces so it joins cleanly into the SQL. When all info is
		// requested it is empty and acknowledged alerts count too.
		String newAlertsCondition = isAllInfoRequest(params) ? "" : " AND alerts.ack=false ";

		final List<String> names = new ArrayList<>();
		final List<String> counts = new ArrayList<>();

		// The bind values must stay in placeholder order: the wins, dns and ip OID dictionary
		// keys, then the node path prefix. GROUP BY domain_tree.id with LIMIT 10 yields at most
		// ten nodes.
		dbOperations
				.query("SELECT COUNT(*) as count, domain_tree.name AS domain_name, wins.value AS wins_value, dns.value AS dns_value, ip.value AS ip_value, host_identity FROM infection_alerts "
						+ "LEFT JOIN alerts ON alerts.id = infection_alerts.alert_id "
						+ "LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id "
						+ "LEFT JOIN status wins ON domain_tree.id = wins.domain_id AND wins.oid_id = ? "
						+ "LEFT JOIN status dns ON domain_tree.id = dns.domain_id AND dns.oid_id = ? "
						+ "LEFT JOIN status ip ON domain_tree.id = ip.domain_id AND ip.oid_id = ? "
						+ "WHERE (node_path LIKE CONCAT (?, '%'))" + newAlertsCondition + "GROUP BY domain_tree.id"
						+ " ORDER BY count DESC" + " LIMIT 10",
						new RowCallbackHandler() {
							@Override
							public void processRow(ResultSet rs) throws SQLException {
								// The label comes from the inherited getHostName applied to the
								// selected columns of the current row.
								names.add(getHostName(rs));
								counts.add(rs.getString("count"));
							}
						},
						getOidDictionary().getKey("1.3.6.1.4.1.2213.11.2.90.6"), getOidDictionary().getKey("1.3.6.1.4.1.2213.11.2.90.7"),
						getOidDictionary().getKey("1.3.6.1.4.1.2213.11.2.90.8"), getNodePath(domainId));

		// Both lists are filled in query order, so index i refers to the same host in both arrays.
		// No matching alerts gives two empty arrays.
		return new String[][] { names.toArray(new String[0]), counts.toArray(new String[0]) };
	}

	@Override
	public String getTitle(Parameters params, String computerId, Locale locale) {
		// Resource suffix 0 is the all-alerts title and 1 is the unacknowledged-only title.
		return ResourceUtils.getResourceString("title-" + (isAllInfoRequest(params) ? 0 : 1), locale);
	}

	@Override
	public String getDate(Parameters parameters) {
		return getFormattedDatePeriodInterval(parameters);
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
