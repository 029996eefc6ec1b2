/*
 * Lists unacknowledged infection alerts for a domain and the nodes under its node path, as a
 * seven-column table. getTableColumnValues joins infection_alerts to their alerts, their domains
 * and three status values, converts each row in the callback, and sorts the collected rows with
 * the base class comparator for the request. The action and object type codes are shown through
 * the display names from ActionPerformed and ObjectType. Unlike the alert table, this query has no
 * severity filter and fetches no alert messages.
 */
package com.telteno.fspms.webreporting.reports.alerts;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.service.hostmessage.ActionPerformed;
import com.telteno.fspms.service.hostmessage.ObjectType;
import com.telteno.fspms.webreporting.reports.AbstractTablePlugin;
import com.telteno.fspms.webreporting.reports.ArrayTableData;
import com.telteno.fspms.webreporting.reports.FindHostLink;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.avalon.framework.parameters.Parameters;
import org.springframework.jdbc.core.RowCallbackHandler;

public class InfectionAlertTablePlugin extends AbstractTablePlugin {
    public static final String NAME = "infection";

    @Override
    public String getName() {
        return NAME;
    }

	@Override
	public TableData getTableColumnValues(final long domainId, final Parameters params)
			throws SQLException {
        final int cols = getTableColumnCount(params);
        final List<String[]> data = new ArrayList<String[]>();
        
        // The WHERE clause tests node_path and ack from the left-joined tables, so an infection
        // row with no matching alert or domain yields NULL there and is dropped. The four bind
        // values fill the three status placeholders and then the node path prefix, in that order.
        dbOperations.query("SELECT time, domain_tree.name AS domain_name, wins.value AS wins_value, dns.value AS dns_value, ip.value AS ip_value, host_identity, "
                        + "infection_name, action_performed, object_type, object_description, domain_tree.id AS domain_tree_id FROM infection_alerts " 
                        + "LEFT JOIN alerts ON alerts.id = infection_alerts.alert_Id "
                        + "LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id "
                        + "LEFT JOIN oid_dictionary ON oid_dictionary.id = alerts.oid_id "
                        + "LEFT JOIN status wins ON domain_tree.id = wins.domain_id AND wins.oid_id = ? "
                        + "LEFT JOIN status dns ON domain_tree.id = dns.domain_id AND dns.oid_id = ? "
                        + "LEFT JOIN status ip ON domain_tree.id = ip.domain_id AND ip.oid_id = ? "
                        + "WHERE (node_path LIKE CONCAT (?, '%')) AND ack=FALSE ",
        new RowCallbackHandler() {
                        public void processRow(ResultSet rs) throws SQLException {
                            String[] row = new String[cols];
                            // The columns are time, getHostName value, infection name, action,
                            // object type, object description and the FindHostLink link, matching
                            // the types in getTableColumnType.
                            row[0] = formatDate(rs.getLong("time"));
                            row[1] = getHostName(rs);
                            row[2] = rs.getString("infection_name");
                            row[3] = ActionPerformed.getDisplayName(rs.getInt("action_performed"));
                            row[4] = ObjectType.getDisplayName(rs.getInt("object_type"));
                            row[5] = rs.getString("object_description");
                            row[6] = FindHostLink.getLink(rs.getLong("domain_tree_id"), params);
                            
                            data.add(row);
                        }
                    }, 
                getOidDictionary().getKey("1.3.6.1.4.1.2213.11.2.90.6"), 
                getOidDictionary().getKey("1.3.6.1.4.1.2213.11.2.90.7"), 
                getOidDictionary().getKey("1.3.6.1.4.1.2213.11.2.90.8"), 
                getNodePath(domainId)
            );
        
		// Rows are sorted in memory because the SQL has no ORDER BY.
		data.sort(getRowComparator(params));
		return new ArrayTableData(data.toArray(new String[0][]));
    }
	
	@Override
	public String getTitle(Parameters params, String mode, Locale locale) {
		// The title key is the mode plus "-title", filled with the visible name of the requested
		// period, which defaults to "alltime".
		return ResourceUtils.getOptionalResourceString(mode+"-title", locale, TimePeriodFactory.getTimePeriod(params, "alltime").getVisibleName());
	}

	@Override
	public String getDate(Parameters params) {
		return getFormattedDatePeriodInterval(params);
	}

	@Override
	public int getTableColumnCount(Parameters params) {
		return 7;
	}

	@Override
	public String[] getTableColumnHeaderNames(Parameters params) {
        return getColumnNamesAsSortingLinks(params);
	}

    @Override
    public String getTableColumnHeaderType(
            Parameters parameters, int col) {
        return "link";
    }
    
	@Override
	public String getTableColumnType(Parameters params, int col) {
		// Only column 0 is a date and only column 6 is the FindHostLink link; the rest are plain
		// text.
		switch (col) {
		case 0:
			return "date";
        case 6:
            return "find-host-link";
		default:
			return "text";
		}
	}

}
