/*
 * Builds chart data for alert counts per severity in one domain. getChartLabelsAndValues fills a
 * two-row array with each severity's name and a zero count, then overwrites the counts with the
 * totals returned by the host message service. Columns are ordered by getSeverityVisiblePosition,
 * which puts level HIGHEST_SEVERITY_LEVEL in column 0. The table side supplies only a column count
 * of 2, header names and column types; getTableColumnValues throws, so no table rows come from
 * here. The title key depends on whether the request asks for all info.
 */
package com.telteno.fspms.webreporting.reports.alerts;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.HostMessageService;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.webreporting.WebReportingAccessor;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class AlertSeveritiesPlugin extends AbstractChartTablePlugin {

    public static final String NAME = "alertseverities";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public TableData getTableColumnValues(long domainId, Parameters params)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[][] getChartLabelsAndValues(long domainId, Parameters params) {
        // Row 0 holds labels and row 1 counts, one column per severity position; pre-filling both
        // rows leaves a severity that has no alerts at "0" rather than null.
        String[][] labelsAndValues = new String[2][Severity.HIGHEST_SEVERITY_LEVEL];
        addAlertSeverity(Severity.INFO, labelsAndValues);
        addAlertSeverity(Severity.WARNING, labelsAndValues);
        addAlertSeverity(Severity.ERROR, labelsAndValues);
        addAlertSeverity(Severity.FATAL_ERROR, labelsAndValues);
        addAlertSeverity(Severity.SECURITY_ALERT, labelsAndValues);

        HostMessageService hostMessageService = WebReportingAccessor.getHostMessageService();
        Map<Severity, Long> values = hostMessageService.getAlertCountBySeverities(!isAllInfoRequest(params), -1,
                new long[]{domainId});
        // Each map entry overwrites the zero placed for its severity, so its column comes from the
        // same level-to-position rule that placed the label.
        values.forEach((severity, value) -> {
            int index = getSeverityVisiblePosition(severity.getLevel());
            labelsAndValues[1][index] = value.toString();
        });
        return labelsAndValues;
    }

    private void addAlertSeverity(Severity severity, String[][] labelsAndValues) {
        int index = getSeverityVisiblePosition(severity);
        labelsAndValues[0][index] = severity.getName();
        labelsAndValues[1][index] = "0";
    }

    private int getSeverityVisiblePosition(Severity severity) {
        return getSeverityVisiblePosition(severity.getLevel());
    }

    /**
     * Mirrors levels so the highest comes first: level HIGHEST_SEVERITY_LEVEL maps to 0, the level
     * one below it maps to 1, and so on.
     */
    private int getSeverityVisiblePosition(int severityLevel) {
        return Math.abs(severityLevel - Severity.HIGHEST_SEVERITY_LEVEL);
    }

    @Override
    public String getTitle(Parameters params, String mode, Locale locale) {
        // Uses key "title-0" when all info is requested and "title-1" otherwise.
        return ResourceUtils.getOptionalResourceString("title-" + (isAllInfoRequest(params) ? 0 : 1), locale);
    }

    @Override
    public String getDate(Parameters params) {
        return getFormattedDatePeriodInterval(params);
    }

    @Override
    public int getTableColumnCount(Parameters params) {
        return 2;
    }

    @Override
    public String[] getTableColumnHeaderNames(Parameters params) {
        String[] headers = new String[getTableColumnCount(params)];
        for (int i = 0; i < getTableColumnCount(params); i++) {
            headers[i] = ResourceUtils.getResourceString("table-column-" + i);
        }
        return headers;
    }

    @Override
    public String getTableColumnType(Parameters params, int col) {
        switch (col) {
        case 0:
            return "number";
        default:
            return "text";
        }
    }

}
