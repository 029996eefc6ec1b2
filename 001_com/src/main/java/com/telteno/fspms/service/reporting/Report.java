/*
 * Lists every report kind the reporting feature offers. Each kind has a string id, a (page, group,
 * report) position and a chart type. The string id is the key stored in schedule configurations
 * and the base of email attachment names. ReportGeneratorService uses the position triple to find
 * a report. The two static lookups turn id lists into reports. Their results follow the
 * declaration order below, not the input order. They drop unknown ids, and repeated ids yield the
 * report only once.
 */
package com.telteno.fspms.service.reporting;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.Entity;

import java.util.ArrayList;
import java.util.List;

public enum Report implements Entity<String> {
    /**
     * Arguments are id, page, group, position within the group and chart type.
     * ReportGeneratorService takes the first constant that matches a triple, so triples must stay
     * unique.
     */
    AV_TOP10("av.top10", 1,1,1, Type.pie),
    AV_NEW_INFECTIONS("av.newInfections", 1,1,2, Type.table),
    AV_ALL_TIME_TOP10("av.allTimeTopTen", 1,1,3, Type.pie),

    AV_INFECTIONS_DAY("av.infectionsDay", 1,2,1, Type.bar),
    AV_INFECTIONS_WEEK("av.infectionsWeek", 1,2,2, Type.bar),
    AV_INFECTIONS_MONTH("av.infectionsMonth", 1,2,3, Type.bar),
    AV_INFECTIONS_6MONTH("av.infections6Month", 1,2,4, Type.bar),
    AV_INFECTIONS_YEAR("av.infectionsYear", 1,2,5, Type.bar),

    AV_VIRUS_DEFINITIONS("av.virusDefinitions", 1,3,1, Type.bar),
    AV_VIRUS_DEFINITIONS_DETAILS("av.virusDefinitionsDetails", 1,3,2, Type.table),
    AV_RT_SCANNING("av.rtScanning", 1,3,3, Type.bar),
    /**
     * Ids are matched with case-sensitive equals, so stored configurations must use
     * "av.ScanningDetails" exactly as written.
     */
    AV_SCANNING_DETAILS("av.ScanningDetails", 1,3,4, Type.table),

    IS_TOP10_ATTACKS("is.top10Attacks", 2,1,1, Type.pie),
    IS_ATTACK_DETAILS("is.attackDetails", 2,1,2, Type.table),

    /**
     * Page 6 is declared before page 3, and lookups return reports in this declaration order.
     */
    SU_TOP_MISSING("su.topMissing", 6,1,1, Type.table),

    SU_MISSING_UPDATES("su.missingUpdates", 6,2,1, Type.table),
    SU_INSTALLED_UPDATES("su.installedUpdates", 6,2,2, Type.table),

    ALERTS_NEW_ALL("alerts.newAll", 3,1,1, Type.pie),
    ALERTS_NEW_SECURITY("alerts.newSecurity", 3,1,2, Type.table),
    ALERTS_NEW_FATAL("alerts.newFatal", 3,1,3, Type.table),
    ALERTS_ALL_TIME("alerts.allTime", 3,1,4, Type.pie),

    ALERTS_DAY("alerts.day", 3,2,1, Type.bar),
    ALERTS_WEEK("alerts.week", 3,2,2, Type.bar),
    ALERTS_MONTH("alerts.month", 3,2,3, Type.bar),
    ALERTS_6MONTH("alerts.6month", 3,2,4, Type.bar),
    ALERTS_YEAR("alerts.year", 3,2,5, Type.bar),

    PRODUCTS_SUMMARY("products.summary", 4,1,1, Type.pie),

    PRODUCTS_DETAILS("products.details", 4,2,1, Type.table),
    PRODUCTS_COMPONENTS("products.components", 4,2,2, Type.table),
    PRODUCTS_HOTFIXES("products.hotfixes", 4,2,3, Type.table),

    HOSTS_LAST_CONNECTION("hosts.lastConnection", 5,1,1, Type.bar),
    HOSTS_COMMUNICATION_DETAILS("hosts.communicationDetails", 5,1,2, Type.table),

    HOSTS_OS("hosts.os", 5,2,1, Type.pie),
    HOSTS_PROPERTIES("hosts.properties", 5,2,2, Type.table);

    private final String id;
    private final int page;
    private final int group;
    private final int report;
    private final Type type;

    public enum Type { pie, bar, table}

    Report(String id, int page, int group, int report, Type type) {
        this.id = id;
        this.page = page;
        this.group = group;
        this.report = report;
        this.type = type;
    }

    @Override public String getId() {
        return id;
    }

    public int getPage() { return page; }
    public int getGroup() { return group; }
    public int getReport() { return report; }
    public Type getType() { return type; }

    /**
     * Returns a new mutable list. A null configuration gives an empty list, and JSON that fails to
     * parse or map is swallowed, also giving whatever was collected, which is empty. For example,
     * ["hosts.os","av.top10","x"] gives [AV_TOP10, HOSTS_OS].
     */
    public static List<Report> fromJsonToReports(String configuration) {
        if (configuration == null) {
            return new ArrayList<>();
        }
        ArrayList<Report> reports = new ArrayList<>();
        try {
            List<String> reportIds = JsonUtils.fromJsonToListOfStrings(configuration);
            getReports(reports, reportIds);
        } catch (JsonParseException | JsonMappingException e) {
            // do nothing
        }
        return reports;
    }

    /**
     * reportIds must be non-null because contains is called on it for each constant.
     */
    public static List<Report> getReportsByIds(List<String> reportIds) {
        ArrayList<Report> reports = new ArrayList<>();
        getReports(reports, reportIds);
        return reports;
    }

    /**
     * Scans every constant and checks membership in reportIds, so the output order and
     * de-duplication come from values(), not from reportIds.
     */
    private static void getReports(ArrayList<Report> reports, List<String> reportIds) {
        for (Report report : values()) {
            if(reportIds.contains(report.getId())) {
                reports.add(report);
            }
        }
    }
}
