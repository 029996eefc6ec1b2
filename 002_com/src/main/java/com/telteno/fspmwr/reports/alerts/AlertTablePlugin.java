/*
 * Produces the alert table for a domain and everything under it with one SQL query, and provides
 * createAlertMessage, whose five parameters match the argument order of the query's
 * create_alert_message call. The query keeps only unacknowledged alerts of one severity, taken
 * from the "info" parameter, and appends the sorting clause chosen through the header links. Each
 * result row becomes four strings: the formatted time, a host name, the alert text and a link to
 * the host.
 */
package com.telteno.fspmwr.reports.alerts;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspmwr.reports.AbstractTablePlugin;
import com.telteno.fspmwr.reports.ArrayTableData;
import com.telteno.fspmwr.reports.FindHostLink;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.h2.util.StringUtils;

/**
 * Lists unacknowledged alerts of one severity: time, host name, alert message
 * and a link to the host.
 */
public class AlertTablePlugin extends AbstractTablePlugin {
    
    public static final String NAME = "alerttable";
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public String getTitle(final Parameters parameters, final String mode) {
        // The title key is prefixed by the mode and is filled with the visible name of the
        // selected time period, which defaults to "alltime".
        final String title = ResourceUtils.getOptionalResourceString(mode + "-title",
                new Object[] { TimePeriodFactory.getTimePeriod(parameters, "alltime").getVisibleName() });
        return title;
    }
    
    @Override
    public String getDate(final Parameters parameters) {
        return getFormattedDatePeriodInterval(parameters);
    }
    
    @Override
    public int getTableColumnCount(final Parameters parameters) {
        return 4;
    }
    
    @Override
    public String[] getTableColumnHeaderNames(final Parameters parameters) {
        return getColumnNamesAsSortingLinks(parameters);
    }
    
    @Override
    public String getTableColumnHeaderType(final Parameters parameters, final int col) {
        return "link";
    }
    
    @Override
    public String getTableColumnType(final Parameters parameters, final int col) {
        switch (col) {
            case 2:
                return "text-wrap";
                
            case 3:
                return "link";
        }
        return "text";
    }
    
    @Override
    public TableData getTableColumnValues(final Long domainId, final Parameters parameters) throws SQLException {
        // A missing "info" parameter and an invalid level both fall back to SECURITY_ALERT's
        // level, so the query always filters on a valid severity.
        int severity = parameters.getParameterAsInteger("info", Severity.SECURITY_ALERT.getLevel());
        if (!Severity.isValidSeverity(severity)) {
            severity = Severity.SECURITY_ALERT.getLevel();
        }
        final Locale locale = ResourceUtils.getResourceLocale();
        // English becomes the empty language code, so for English both message joins read the ''
        // rows.
        String lang = locale.getLanguage();
        if (lang != null && lang.equals(Locale.ENGLISH.getLanguage())) {
            lang = "";
        }
        // The host name is the first non-null, non-empty choice among the domain tree name, the
        // wins value, the first item of the dns value and the first item of the ip value, with
        // host_identity as the last resort. node_path LIKE prefix% matches the domain and all of
        // its descendants. The messages come from the current language's rows and then from the ''
        // rows.
        final List<Map<String, Object>> data = dbOperations.queryForList("SELECT time, case when (domain_tree.name IS NOT NULL and domain_tree.name <> '') "
                        + "THEN domain_tree.name else case when (wins.value IS NOT NULL and wins.value <> '') THEN wins.value else case "
                        + "when (dns.value IS NOT NULL and dns.value <> '') THEN get_first_item_from_space_separated_list (dns.value) else "
                        + "case when (ip.value IS NOT NULL and ip.value <> '') THEN get_first_item_from_space_separated_list (ip.value) else "
                        + "domain_tree.host_identity END END END END as host_name, domain_tree.id as domain_id, message_params, non_localized_message, "
                        + "create_alert_message (am.message, am_def.message, message_params, non_localized_message, oid) as alert_message, oid "
                        + "FROM alerts LEFT JOIN domain_tree ON domain_tree.id = alerts.domain_id "
                        + "LEFT JOIN oid_dictionary ON oid_dictionary.id = alerts.oid_id "
                        + "LEFT JOIN status wins ON domain_tree.id = wins.domain_id AND wins.oid_id = ? "
                        + "LEFT JOIN status dns ON domain_tree.id = dns.domain_id AND dns.oid_id = ? "
                        + "LEFT JOIN status ip ON domain_tree.id = ip.domain_id AND ip.oid_id = ? "
                        + "LEFT JOIN alert_messages am ON alerts.oid_id = am.oid_id AND am.lang = ? "
                        + "LEFT JOIN alert_messages am_def ON alerts.oid_id = am_def.oid_id AND am_def.lang = '' "
                        + "WHERE (node_path LIKE CONCAT (?, '%')) AND ack=false AND severity=? " + getSortingSqlStatement(parameters),
                new Object[] { getOidDictionary().mapOidToId("1.3.6.1.4.1.2213.11.2.90.6"), getOidDictionary().mapOidToId("1.3.6.1.4.1.2213.11.2.90.7"),
                        getOidDictionary().mapOidToId("1.3.6.1.4.1.2213.11.2.90.8"), lang, getNodePath(domainId), IntegerUtils.asInteger(severity) });
        // The width comes from getTableColumnCount, so the array stays four columns wide, matching
        // the four cells filled per row.
        final int cols = getTableColumnCount(parameters);
        final int rows = data.size();
        final String[][] values = new String[rows][cols];
        int rowIndex = 0;
        for (final Map<String, Object> row : data) {
            values[rowIndex][0] = formatDate((Long) row.get("time"));
            values[rowIndex][1] = (String) row.get("host_name");
            values[rowIndex][2] = (String) row.get("alert_message");
            values[rowIndex][3] = FindHostLink.getLink((Long) row.get("domain_id"), parameters);
            rowIndex++;
        }
        return new ArrayTableData(values);
    }
    
    /**
     * Chooses the text in this order: the localized message, then the default-language message,
     * then nonLocalizedMessage only when oid ends with ".2147483647.0", and otherwise the
     * unknownAlert resource filled with oid. Reaching the oid test requires oid to be non-null.
     */
    public static String createAlertMessage(final String alert_localized, final String alert_def_lang, final String params, final String nonLocalizedMessage,
            final String oid) {
        String alertMessage = "";
        
        if (!StringUtils.isNullOrEmpty(alert_localized)) {
            alertMessage = alert_localized;
        } else if (!StringUtils.isNullOrEmpty(alert_def_lang)) {
            alertMessage = alert_def_lang;
        } else if (oid.endsWith(".2147483647.0") && !StringUtils.isNullOrEmpty(nonLocalizedMessage)) {
            alertMessage = nonLocalizedMessage;
        } else {
            alertMessage = ResourceUtils.getResourceString("unknownAlert", new Object[] { oid });
        }
        
        // Substitution runs only for text containing '%'. Placeholder %i is replaced by the i-th
        // comma-separated item of params, so "%1 on %2" with the items a and b becomes "a on b". A
        // null params leaves the text unchanged.
        if (alertMessage.contains("%")) {
            if (params != null) {
                final List<String> items = com.telteno.common.lang.StringUtils.parseCommaSeparatedValuesAsList(params);
                
                for (int i = 1; i <= items.size(); i++) {
                    String item = items.get(i - 1);
                    
                    // Brackets and double quotes are stripped from each item before it is
                    // inserted.
                    if (item.contains("["))
                        item = item.replace("[", "");
                    if (item.contains("]"))
                        item = item.replace("]", "");
                    if (item.contains("\""))
                        item = item.replace("\"", "");
                    // A doubled backslash in an item collapses to a single one.
                    if (item.contains("\\\\"))
                        item = item.replace("\\\\", "\\");
                    alertMessage = alertMessage.replace("%" + i, item);
                }
            }
        }
        
        return alertMessage;
    }
}
