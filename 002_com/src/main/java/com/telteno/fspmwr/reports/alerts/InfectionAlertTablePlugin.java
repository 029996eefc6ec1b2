/*
 * Lists the unacknowledged infection alerts for a domain and everything below it as a seven-column
 * text table. One SQL query joins each alert to its host and to three status rows. It picks a
 * display name from the first non-empty of these: the host's own name, its WINS value, the first
 * DNS entry, the first IP entry, and finally its host identity. Each result row becomes a string
 * row whose column order must match getTableColumnType, which marks only the last column as a
 * link. All header cells are sorting links.
 */
package com.telteno.fspmwr.reports.alerts;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.hostmessage.ActionPerformed;
import com.telteno.fspms.hostmessage.ObjectType;
import com.telteno.fspmwr.reports.AbstractTablePlugin;
import com.telteno.fspmwr.reports.ArrayTableData;
import com.telteno.fspmwr.reports.FindHostLink;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class InfectionAlertTablePlugin extends AbstractTablePlugin {
    public static final String NAME = "infection";

    public String getName() {
        return NAME;
    }

    public TableData getTableColumnValues(Long domainId, Parameters params) throws SQLException {
        // Placeholders are bound in order: the three status OIDs for the wins, dns and ip joins,
        // then the domain's node path. LIKE with a trailing % matches that path as a prefix, so
        // descendants are included. The sort clause built from params is appended after the WHERE.
        List<Map<String, Object>> data = dbOperations.queryForList(
                "SELECT time, " +
                "case when (domain_tree.name IS NOT NULL and domain_tree.name <> '') THEN domain_tree.name " +
                "else case when (wins.value IS NOT NULL and wins.value <> '') THEN wins.value " +
                "else case when (dns.value IS NOT NULL and dns.value <> '') THEN get_first_item_from_space_separated_list (dns.value) " +
                "else case when (ip.value IS NOT NULL and ip.value <> '') THEN get_first_item_from_space_separated_list (ip.value) " +
                "else domain_tree.host_identity " +
                "END END END END as host_name, domain_tree.id as domain_id, infection_name, action_performed, object_type, object_description " +
                "FROM infection_alerts " +
                "LEFT JOIN alerts ON alerts.id = infection_alerts.alert_Id " +
                "LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id " +
                "LEFT JOIN oid_dictionary ON oid_dictionary.id = alerts.oid_id " +
                "LEFT JOIN status wins ON domain_tree.id = wins.domain_id AND wins.oid_id = ? " +
                "LEFT JOIN status dns ON domain_tree.id = dns.domain_id AND dns.oid_id = ? " +
                "LEFT JOIN status ip ON domain_tree.id = ip.domain_id AND ip.oid_id = ? " +
                "WHERE (node_path LIKE CONCAT (?, '%')) AND ack=false " +
                getSortingSqlStatement(params),
                // status OIDs for the WINS name, DNS name and IP address joins
                new Object[]{
                        getOidDictionary().mapOidToId("1.3.6.1.4.1.2213.11.2.90.6"),
                        getOidDictionary().mapOidToId("1.3.6.1.4.1.2213.11.2.90.7"),
                        getOidDictionary().mapOidToId("1.3.6.1.4.1.2213.11.2.90.8"),
                        getNodePath(domainId)}
        );

        // Sized by getTableColumnCount, so changing that count needs matching changes in the
        // assignments below.
        String[][] values = new String[data.size()][getTableColumnCount(params)];
        int rowIndex = 0;
        for (Map<String, Object> row : data) {
            values[rowIndex][0] = formatDate((Long) row.get("time"));
            values[rowIndex][1] = (String) row.get("host_name");
            values[rowIndex][2] = (String) row.get("infection_name");
            // ActionPerformed and ObjectType turn the numeric codes into display names.
            values[rowIndex][3] = ActionPerformed.getDisplayName(((Integer) row.get("action_performed")));
            values[rowIndex][4] = ObjectType.getDisplayName(((Integer) row.get("object_type")));
            // Converted with toString rather than cast, so this column must be non-null in every
            // row.
            values[rowIndex][5] = row.get("object_description").toString();
            // The last column holds a link to the host, built from its domain id and the request
            // parameters.
            values[rowIndex][6] = FindHostLink.getLink((Long) row.get("domain_id"), params);
            rowIndex++;
        }

        return new ArrayTableData(values);
    }

    public String getTitle(Parameters params, String mode) {
        // The resource key is the mode followed by -title, filled in with the visible name of the
        // trend period, which defaults to alltime.
        return ResourceUtils.getOptionalResourceString(mode + "-title", new Object[]{TimePeriodFactory.getTimePeriod(params, "alltime").getVisibleName()});
    }

    public String getDate(Parameters params) {
        return getFormattedDatePeriodInterval(params);
    }

    public int getTableColumnCount(Parameters params) {
        return 7;
    }

    public String[] getTableColumnHeaderNames(Parameters params) {
        return getColumnNamesAsSortingLinks(params);
    }

    /**
     * Every header is a link because getTableColumnHeaderNames returns sorting links.
     */
    public String getTableColumnHeaderType(Parameters parameters, int col) {
        return "link";
    }

    public String getTableColumnType(Parameters params, int col) {
        switch (col) {
            case 6:
                return "link";
            default:
                return "text";
        }
    }
}
