/*
 * Lists unacknowledged alerts of one severity for a domain and for every node whose node path
 * starts with the domain's path. The table has four columns: time, host name, message and a
 * FindHostLink link. getTableColumnValues runs one query whose row callback turns each result row
 * into a String array, then sorts the collected rows with the base class comparator built from the
 * request parameters. Alert text comes from createAlertMessage, which combines a message in the
 * resource locale's language, a default-language message and the stored parameters. Headers are
 * sorting links, and each header cell is typed "link".
 */
package com.telteno.fspms.webreporting.reports.alerts;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.utils.AlertMessageFormatter;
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

public class AlertTablePlugin extends AbstractTablePlugin {
    public static final String NAME = "alerttable";

    @Override
    public String getName() {
        return NAME;
    }

	@Override
	public String getTitle(Parameters params, String mode, Locale locale) {
		// The title key is the mode plus "-title", filled with the visible name of the requested
		// time period, which defaults to "alltime".
		return ResourceUtils.getOptionalResourceString(mode+"-title", locale, TimePeriodFactory.getTimePeriod(params, "alltime").getVisibleName());
	}

	@Override
	public String getDate(Parameters params) {
		return getFormattedDatePeriodInterval(params);
	}

	@Override
	public int getTableColumnCount(Parameters params) {
	    return 4;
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
		// Column 2 holds the alert message and wraps; column 3 holds the FindHostLink link.
		switch (col) {
		case 0:
			return "date";
		case 2:
		    return "text-wrap";
		case 3:
		    return "find-host-link";
		default:
			return "text";
		}
	}
	
	@Override
	public TableData getTableColumnValues(final long domainId, final Parameters params)
			throws SQLException {
	        // The "info" parameter picks the severity level; a missing or invalid value falls back
	        // to the security-alert level, so the query always filters on a valid level.
	        int severity = params.getParameterAsInteger("info", Severity.SECURITY_ALERT.getLevel());
	        if(!Severity.isValidLevel(severity))
	            severity = Severity.SECURITY_ALERT.getLevel();
	    
	        String lang_code;
	        // English and an unmatched locale both give an empty code, which makes the localized
	        // join match the same rows as the default join with lang = ''.
	        Language language = Language.getLanguageByLocale(ResourceUtils.getResourceLocale());
	        if (language != null && language != Language.EN) {
	            lang_code = language.getLanguageCode();
	        } else {
	            lang_code = "";
	        }
	        
	        final int cols = getTableColumnCount(params);
	        final List<String[]> dataValues = new ArrayList<String[]>();
	        
	        // The bind values below follow the placeholder order: three dictionary keys for the
	        // wins, dns and ip status joins, then the language code, the node path prefix and the
	        // severity. LIKE with the node path plus '%' matches the domain and every node whose
	        // path starts with it.
	        dbOperations.query("SELECT time, domain_tree.name AS domain_name, wins.value AS wins_value, dns.value AS dns_value, ip.value AS ip_value, host_identity, "
	                        + "am.message AS am_message, am_def.message AS am_def_message, message_params, non_localized_message, oid, domain_tree.id AS domain_tree_id FROM alerts "
                            + "LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id "
                            + "LEFT JOIN oid_dictionary ON oid_dictionary.id = alerts.oid_id "
                            + "LEFT JOIN status wins ON domain_tree.id = wins.domain_id AND wins.oid_id = ? "
                            + "LEFT JOIN status dns ON domain_tree.id = dns.domain_id AND dns.oid_id = ? "
                            + "LEFT JOIN status ip ON domain_tree.id = ip.domain_id AND ip.oid_id = ? "
                            + "LEFT JOIN alert_messages am ON alerts.oid_id = am.oid_id AND am.lang = ? "
                            + "LEFT JOIN alert_messages am_def ON alerts.oid_id = am_def.oid_id AND am_def.lang = '' "
                            + "WHERE (node_path LIKE CONCAT (?, '%')) AND ack=FALSE AND severity=?", new RowCallbackHandler() {
	            
                        // Runs once per result row and fills the columns in the order declared by
                        // getTableColumnType.
                        public void processRow(ResultSet rs) throws SQLException {
                            String[] row = new String[cols];
                            row[0] = formatDate(rs.getLong("time"));
                            row[1] = getHostName(rs);
                            row[2] = createAlertMessage(rs.getString("am_message"),
                                    rs.getString("am_def_message"),
                                    rs.getString("message_params"),
                                    rs.getString("non_localized_message"),
                                    rs.getString("oid"));
                            row[3] = FindHostLink.getLink(rs.getLong("domain_tree_id"), params);
                            dataValues.add(row);
                        }
                    }, 
	                    getOidDictionary().getKey("1.3.6.1.4.1.2213.11.2.90.6"), 
	                    getOidDictionary().getKey("1.3.6.1.4.1.2213.11.2.90.7"), 
	                    getOidDictionary().getKey("1.3.6.1.4.1.2213.11.2.90.8"), 
	                    lang_code,
	                    getNodePath(domainId),
	                    severity
			);
		

        // Rows are sorted in memory after the query, because the SQL has no ORDER BY.
        dataValues.sort(getRowComparator(params));
		return new ArrayTableData(dataValues.toArray(new String[0][]));
	}
	
	/**
	 * Passes both message variants, the raw parameters and a fallback text to
	 * AlertMessageFormatter; the fallback is the "unknownAlert" resource string formatted with the
	 * oid.
	 */
	public static String createAlertMessage(String alert_localized, String alert_def_lang,
            String params, final String nonLocalizedMessage, String oid) {
	    return AlertMessageFormatter.createAlertMessageParamsString(alert_localized, alert_def_lang,
                params, nonLocalizedMessage, oid,
                ResourceUtils.getResourceString("unknownAlert", oid));
	}
}
