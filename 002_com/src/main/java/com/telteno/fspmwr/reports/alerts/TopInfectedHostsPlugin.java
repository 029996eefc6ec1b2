/*
 * Ranks the ten hosts under a domain that have the most infection alerts, and returns their
 * display names and counts as chart labels and values. By default only unacknowledged alerts are
 * counted; an all-info request counts every alert and also switches the title key. The host name
 * uses the same fallback chain as the alert table: own name, WINS value, first DNS entry, first IP
 * entry, then host identity. The table methods throw UnsupportedOperationException.
 */
package com.telteno.fspmwr.reports.alerts;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class TopInfectedHostsPlugin extends AbstractChartTablePlugin {
    public static final String NAME = "topinfectedhost";

    public String getName() {
        return NAME;
    }

    public String[][] getChartLabelsAndValues(Long domainId, Parameters params) throws SQLException {
        // Empty for all-info requests; otherwise limits the count to alerts with ack=false.
        String newAlertsCondition = isAllInfoRequest(params) ? "" : " AND alerts.ack=false ";

        // Bound in order: the WINS, DNS and IP status OIDs, then the node path, used as a LIKE
        // prefix so subdomains are included. Rows are grouped per host and cut to the ten highest
        // counts.
        List<Map<String, Object>> values = dbOperations.queryForList(
                "SELECT COUNT(*) as count, case when (domain_tree.name IS NOT NULL and domain_tree.name <> '') THEN domain_tree.name " +
                "else case when (wins.value IS NOT NULL and wins.value <> '') THEN wins.value " +
                "else case when (dns.value IS NOT NULL and dns.value <> '') THEN get_first_item_from_space_separated_list (dns.value) " +
                "else case when (ip.value IS NOT NULL and ip.value <> '') THEN get_first_item_from_space_separated_list (ip.value) " +
                "else domain_tree.host_identity " +
                "END END END END as name, " +
                "domain_tree.id AS domain_id " +
                "FROM infection_alerts " +
                "LEFT JOIN alerts ON alerts.id = infection_alerts.alert_id " +
                "                    LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id " +
                "LEFT JOIN status wins ON domain_tree.id = wins.domain_id AND wins.oid_id = ?  " +
                "LEFT JOIN status dns ON domain_tree.id = dns.domain_id AND dns.oid_id = ?  " +
                "LEFT JOIN status ip ON domain_tree.id = ip.domain_id AND ip.oid_id = ? ".concat(
                " WHERE (node_path LIKE CONCAT (?, '%')) " + newAlertsCondition + " " +
                        "GROUP BY domain_id " +
                        "ORDER BY count DESC " +
                        "LIMIT 10"),
                // status OIDs for the WINS name, DNS name and IP address joins
                new Object[]{getOidDictionary().mapOidToId("1.3.6.1.4.1.2213.11.2.90.6"),
                             getOidDictionary().mapOidToId("1.3.6.1.4.1.2213.11.2.90.7"),
                             getOidDictionary().mapOidToId("1.3.6.1.4.1.2213.11.2.90.8"),
                             getNodePath(domainId)}
        );

        // Row 0 holds host names and row 1 their counts, both in descending count order and at
        // most ten long.
        String[][] labelsAndValues = new String[2][values.size()];
        for (int i = 0; i < values.size(); i++) {
            Map<String, Object> row = values.get(i);
            labelsAndValues[0][i] = row.get("name").toString();
            labelsAndValues[1][i] = row.get("count").toString();
        }

        return labelsAndValues;
    }

    public String getTitle(Parameters params, String mode) {
        // Uses title-0 when all alerts are counted and title-1 when only new ones are.
        return ResourceUtils.getResourceString("title-" + (isAllInfoRequest(params) ? 0 : 1));
    }

    public String getDate(Parameters params) {
        return getFormattedDatePeriodInterval(params);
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
