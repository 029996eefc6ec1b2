/*
 * Ranks the ten most frequent infection names among alerts under a domain, and returns the names
 * and counts as chart labels and values. Alerts without an infection name are skipped. Only
 * unacknowledged alerts are counted unless the request asks for all info, which also picks title-0
 * instead of title-1. The table methods throw UnsupportedOperationException.
 */
package com.telteno.fspmwr.reports.alerts;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class TopInfectionsPlugin extends AbstractChartTablePlugin {
    public static final String NAME = "topinfection";

    public String getName() {
        return NAME;
    }

    public String[][] getChartLabelsAndValues(Long domainId, Parameters params) throws SQLException {
        String newAlertsCondition = isAllInfoRequest(params) ? "" : " AND alerts.ack=false ";

        // The only placeholder is the node path, matched as a prefix so alerts from subdomains
        // count too.
        List<Map<String, Object>> values = dbOperations.queryForList(
                "SELECT COUNT(*) as count, infection_name FROM infection_alerts " +
                        "LEFT JOIN alerts ON alerts.id = infection_alerts.alert_id " +
                        "                    LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id " +
                        "WHERE (node_path LIKE CONCAT (?, '%')) " + newAlertsCondition + " " +
                        "AND infection_name IS NOT NULL " +
                        "GROUP BY infection_name " +
                        "ORDER BY count DESC " +
                        "LIMIT 10",
                new Object[]{getNodePath(domainId)}
        );

        // Row 0 holds infection names and row 1 their counts, ordered from most to least frequent.
        String[][] labelsAndValues = new String[2][values.size()];
        for (int i = 0; i < values.size(); i++) {
            Map<String, Object> row = values.get(i);
            labelsAndValues[0][i] = row.get("infection_name").toString();
            labelsAndValues[1][i] = row.get("count").toString();
        }

        return labelsAndValues;
    }

    public String getTitle(Parameters params, String mode) {
        return ResourceUtils.getResourceString("title-" + (isAllInfoRequest(params) ? 0 : 1));
    }

    public String getDate(Parameters params) {
        // Passes alltime as the default period, where the other plugins here use the one-argument
        // form.
        return getFormattedDatePeriodInterval(params, "alltime");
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
