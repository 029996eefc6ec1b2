/*
 * Builds the data model of every selectable report for the scheduled-reporting page. The model is
 * a list of twelve groups, each a map with a localized title, page and group numbers, and a list
 * of report maps holding a localized name, id and type name. Titles and names come from the
 * UIResources bundle, under keys built from each report's page, group and report numbers. Each
 * call builds new mutable lists and maps, so callers may prune the result without affecting later
 * calls.
 */
package com.telteno.fspms.webreporting.scheduling;

import static com.telteno.fspms.service.reporting.Report.*;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.service.reporting.Report;
import com.telteno.fspms.webreporting.ui.UIResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllReportsVisualModel {

	/**
	 * The order of these calls is the order in which the groups appear in the model.
	 */
	public static List<Map<String, Object>> createReportGroups() {
		final var groups = new ArrayList<Map<String, Object>>();
		groups.add(reportGroup(AV_TOP10, AV_NEW_INFECTIONS, AV_ALL_TIME_TOP10));
		groups.add(reportGroup(AV_INFECTIONS_DAY, AV_INFECTIONS_WEEK, AV_INFECTIONS_MONTH, AV_INFECTIONS_6MONTH, AV_INFECTIONS_YEAR));
		groups.add(reportGroup(AV_VIRUS_DEFINITIONS, AV_VIRUS_DEFINITIONS_DETAILS, AV_RT_SCANNING, AV_SCANNING_DETAILS));
		groups.add(reportGroup(IS_TOP10_ATTACKS, IS_ATTACK_DETAILS));
		groups.add(reportGroup(SU_TOP_MISSING));
		groups.add(reportGroup(SU_MISSING_UPDATES, SU_INSTALLED_UPDATES));
		groups.add(reportGroup(ALERTS_NEW_ALL, ALERTS_NEW_SECURITY, ALERTS_NEW_FATAL, ALERTS_ALL_TIME));
		groups.add(reportGroup(ALERTS_DAY, ALERTS_WEEK, ALERTS_MONTH, ALERTS_6MONTH, ALERTS_YEAR));
		groups.add(reportGroup(PRODUCTS_SUMMARY));
		groups.add(reportGroup(PRODUCTS_DETAILS, PRODUCTS_COMPONENTS, PRODUCTS_HOTFIXES));
		groups.add(reportGroup(HOSTS_LAST_CONNECTION, HOSTS_COMMUNICATION_DETAILS));
		groups.add(reportGroup(HOSTS_OS, HOSTS_PROPERTIES));
		return groups;
	}

	/**
	 * Title, page and group are taken from the first report only, so all reports passed to one
	 * call should share a page and group. An empty argument list fails on reports[0].
	 */
	private static Map<String, Object> reportGroup(final Report... reports) {
		final Map<String, Object> group = new HashMap<>();
		group.put("title", composeGroupTitle(reports[0]));
		group.put("page", reports[0].getPage());
		group.put("group", reports[0].getGroup());

		List<Map<String, Object>> reportsObj = new ArrayList<>();
		for (final Report report: reports) {
			final Map<String, Object> reportObj = new HashMap<>();
			reportObj.put("name", composeReportName(report));
			reportObj.put("id", report.getId());
			reportObj.put("type", report.getType().name());
			reportsObj.add(reportObj);
		}
		group.put("reports", reportsObj);
		return group;
	}

	/**
	 * For page 3, group 2 this joins the strings under the keys "page3" and "page3-group2" with "
	 * > ".
	 */
	private static String composeGroupTitle(final Report report) {
		return
			ResourceUtils.getResourceString(UIResources.class, "page" + report.getPage()) +
			" > " +
			ResourceUtils.getResourceString(UIResources.class, "page" + report.getPage() + "-group" + report.getGroup());
	}

	private static String composeReportName(final Report report) {
		// Page 3, group 2, report 1 gives the key "page3-group2-report1".
		return ResourceUtils.getResourceString(UIResources.class, String.format("page%d-group%d-report%d", report.getPage(), report.getGroup(), report.getReport()));
	}
}
