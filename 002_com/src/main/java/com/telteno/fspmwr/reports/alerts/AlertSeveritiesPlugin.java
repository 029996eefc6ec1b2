/*
 * Builds a chart of alert counts per severity for one domain: row 0 holds the severity names and
 * row 1 the counts as strings, with columns ordered from the highest severity level down. Each of
 * the five listed severities is first seeded with "0" so that a severity without alerts still
 * appears. Counts from the host message service then overwrite those slots. Table data is
 * unsupported and only the chart path produces values, although the column count, header names and
 * column types are still declared.
 */
package com.telteno.fspmwr.reports.alerts;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.HostMessages;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspmwr.WebReportingContext;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class AlertSeveritiesPlugin extends AbstractChartTablePlugin {
    
    public static final String NAME = "alertseverities";
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public TableData getTableColumnValues(final Long domainId, final Parameters parameters) throws SQLException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String[][] getChartLabelsAndValues(final Long domainId, final Parameters parameters) throws SQLException {
        // Two rows, labels and counts, each LAST_SEVERITY_LEVEL wide; addAlertSeverity and the
        // count loop both address columns through getSeverityVisiblePosition.
        String[][] labelsAndValues = new String[2][Severity.LAST_SEVERITY_LEVEL];
        
        addAlertSeverity(Severity.INFO, labelsAndValues);
        addAlertSeverity(Severity.WARNING, labelsAndValues);
        addAlertSeverity(Severity.ERROR, labelsAndValues);
        addAlertSeverity(Severity.FATAL_ERROR, labelsAndValues);
        addAlertSeverity(Severity.SECURITY_ALERT, labelsAndValues);
        
        final HostMessages hostMessages = WebReportingContext.getHostMessages();
        // The first flag is true unless all info was requested; the counts cover only the single
        // domain passed in.
        final Map<Severity, Long> values = hostMessages.getAlertCountBySeverities(!isAllInfoRequest(parameters), -1L, new long[] { domainId });
        
        for (final Severity severity : values.keySet()) {
            // Each returned severity lands in the column its level maps to, replacing the "0"
            // seeded for it.
            int index = getSeverityVisiblePosition(severity.getLevel());
            labelsAndValues[1][index] = values.get(severity).toString();
        }
        return labelsAndValues;
    }
    
    private void addAlertSeverity(final Severity severity, final String[][] labelsAndValues) {
        int index = getSeverityVisiblePosition(severity);
        labelsAndValues[0][index] = severity.getName();
        labelsAndValues[1][index] = "0";
    }
    
    private int getSeverityVisiblePosition(final Severity severity) {
        return getSeverityVisiblePosition(severity.getLevel());
    }
    
    /**
     * The column is |level - LAST_SEVERITY_LEVEL|, so a level equal to LAST_SEVERITY_LEVEL goes to
     * column 0 and each lower level one column to the right. The result stays inside the arrays
     * only for levels 1 through LAST_SEVERITY_LEVEL.
     */
    private int getSeverityVisiblePosition(final int severityLevel) {
        return Math.abs(severityLevel - Severity.LAST_SEVERITY_LEVEL);
    }
    
    @Override
    public String getTitle(final Parameters parameters, final String mode) {
        // The title key ends in 0 when all info was requested, otherwise 1.
        return ResourceUtils.getOptionalResourceString("title-" + (isAllInfoRequest(parameters) ? 0 : 1));
    }
    
    @Override
    public String getDate(final Parameters parameters) {
        return getFormattedDatePeriodInterval(parameters);
    }
    
    @Override
    public int getTableColumnCount(final Parameters parameters) {
        return 2;
    }
    
    @Override
    public String[] getTableColumnHeaderNames(final Parameters parameters) {
        String[] headers = new String[getTableColumnCount(parameters)];
        for (int i = 0; i < getTableColumnCount(parameters); i++) {
            headers[i] = ResourceUtils.getResourceString("table-column-" + i);
        }
        return headers;
    }
    
    @Override
    public String getTableColumnType(final Parameters parameters, final int col) {
        // Column 0 is typed number; any other column is text.
        switch(col) {
            case 0: {
                return "number";
            }
            default: {
                return "text";
            }
        }
    }
}
