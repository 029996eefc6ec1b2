/*
 * Produces the SAX document for the scheduled-reporting page: a page element with id "7" holding
 * one empty body element per scheduler configuration stored for the current domain. All data
 * travels in the body's attributes. For a domain that is not a host they carry the full report
 * model and the configuration as JSON, the status and email-format messages and, when no mail
 * server is set up, a flag; for a host only the domain type is set. Configurations and mail
 * settings come from the scheduled-reports configuration service, and the host check from the
 * database operations, both reached through WebReportingAccessor.
 */
package com.telteno.fspms.webreporting.scheduling;

import static com.telteno.common.util.FCollections.entry;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.reporting.LegacyScheduledReportsConfigurationService;
import com.telteno.fspms.service.reporting.SchedulerConfigurationWithStatus;
import com.telteno.fspms.webreporting.WebReportingAccessor;
import com.telteno.fspms.webreporting.pages.FspmwrAbstractGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ScheduledReportingPageGenerator extends FspmwrAbstractGenerator {

	private static final String SCHEDULED_REPORTING_PAGE_ID = "7";


	public ScheduledReportingPageGenerator() {
	}

	@Override
	public void generate() throws SAXException {
		contentHandler.startDocument();
		// The xml prefix mapping is ended again after the page element closes, which keeps the
		// start and end calls balanced.
		contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");
		final AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("","id","id", "CDATA", SCHEDULED_REPORTING_PAGE_ID);
		// An empty list yields a page element with no body.
		final List<SchedulerConfigurationWithStatus> configurations = getConfigurationForDomain(getDomainId());
		contentHandler.startElement("", "page", "page", attributes);
		for (final SchedulerConfigurationWithStatus configuration: configurations) {
			addBodyElement(configuration);
		}
		contentHandler.endElement("", "page", "page");
		contentHandler.endPrefixMapping("xml");
		contentHandler.endDocument();
	}

	private void addBodyElement(final SchedulerConfigurationWithStatus configuration) throws SAXException {
		final AttributesImpl attributes = new AttributesImpl();
		final DbOperations dbOperations = WebReportingAccessor.getDbOperations();
		// The host check uses the current domain id, not anything from the configuration.
		if (!dbOperations.queryIsHost(getDomainId())) {
			attributes.addAttribute("","data-domain-id","data-domain-id","CDATA", String.valueOf(getDomainId()));
			attributes.addAttribute("", "data-config-id","data-config-id", "CDATA", String.valueOf(configuration.getId()));
			final List<Map<String, Object>> reportGroups = AllReportsVisualModel.createReportGroups();
			// This is serialized before filtering because groupAndFilterReports copies only the
			// outer list. It removes entries from the same inner report lists that this JSON
			// describes.
			attributes.addAttribute("","data-visual-model","data-visual-model", "CDATA", JsonUtils.toJson(reportGroups));
			// The reports entry holds only the groups and reports selected in this configuration.
			// Recipients, schedule, report type and language are passed through as read.
			final Map<String,Object> configurationForJson = FCollections.asMap(
				entry("recipients", configuration.getSchedulerConfiguration().getRecipients()),
				entry("schedule", configuration.getSchedulerConfiguration().getSchedule()),
				entry("reportType", configuration.getSchedulerConfiguration().getReportType()),
				entry("reports", groupAndFilterReports(new ArrayList<Map<String, Object>>(reportGroups), configuration.getSchedulerConfiguration().getReports())),
				entry("invalidEmailFormat", configuration.getInvalidFormatMessage()),
				entry("language", configuration.getSchedulerConfiguration().getLanguage())
			);
			attributes.addAttribute("","data-configuration","data-configuration","CDATA", JsonUtils.toJson(configurationForJson));
			attributes.addAttribute("","data-status-message","data-status-message","CDATA", configuration.getStatusMessage());
			attributes.addAttribute("","data-email-format","data-format-message","CDATA", configuration.getInvalidFormatMessage());
			attributes.addAttribute("","data-domain-type","data-domain-type","CDATA", "superDomain");
			// The attribute is left out entirely when a mail server is configured.
			if (!isMailServerConfigured()) {
				attributes.addAttribute("","data-mail-server-not-configured","data-mail-server-not-configured","CDATA", "true");
			}
		} else {
			attributes.addAttribute("","data-domain-type","data-domain-type","CDATA", "host");
		}
		// The body element has no content; everything it carries is in its attributes.
		contentHandler.startElement("", "body", "body", attributes);
		contentHandler.endElement("", "body", "body");
	}

	/**
	 * Keeps in each group only the reports whose id is in configuredReports, drops groups left
	 * with none, and mutates and returns the given list. For groups with ids [A, B] and [C] and
	 * configured [B], the result is one group holding only B. Removal goes through the iterators,
	 * so the lists can shrink while they are being walked.
	 */
	private List<Map<String, Object>> groupAndFilterReports(final List<Map<String, Object>> reportGroups,
			final List<String> configuredReports) {

		for (final Iterator<Map<String, Object>> reportGroupsIt = reportGroups.iterator(); reportGroupsIt.hasNext(); ) {
			final Map<String, Object> reportGroup = reportGroupsIt.next();
			// The cast is unchecked; the value under "reports" is the list of report maps built by
			// AllReportsVisualModel.
			final List<Map<String, Object>> reports = (List<Map<String, Object>>)reportGroup.get("reports");
			for (final Iterator<Map<String, Object>> reportsIt = reports.iterator(); reportsIt.hasNext(); ) {
				final Map<String, Object> report = reportsIt.next();
				if (!configuredReports.contains(report.get("id"))) {
					reportsIt.remove();
				}
			}
			if (reports.isEmpty()) {
				reportGroupsIt.remove();
			}
		}
		return reportGroups;
	}

	private boolean isMailServerConfigured() {
		final LegacyScheduledReportsConfigurationService configuration = WebReportingAccessor.getScheduledReportingConfiguration();
		return configuration.isMailServerConfigured();
	}

	private List<SchedulerConfigurationWithStatus> getConfigurationForDomain(final Long domainId) {
		final LegacyScheduledReportsConfigurationService configuration = WebReportingAccessor.getScheduledReportingConfiguration();
		return configuration.readConfigurationsWithStatus(domainId);
	}
}
