/*
 * Sends scheduled report emails. The scheduled entry point runs deliverScheduledReports, which
 * loads configurations grouped by domain id and delivers each one in turn. For each configuration
 * it resolves reports and recipients and mails them through ScheduledReportsEmail. If at least one
 * recipient was reached, it stores the last send time and the next one computed from the
 * configuration's schedule. deliverScheduledReportsNow sends one stored configuration through the
 * same path. A MailConfigurationException stops the rest of the run, while a MailException skips
 * only the current configuration.
 */
package com.telteno.fspms.service.reporting;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.EntityKt;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.time.DateUtils;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.service.mail.MailConfigurationException;
import com.telteno.fspms.service.scheduling.PmsDefaultScheduled;
import com.telteno.fspms.service.scheduling.SchedulingCalendar;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailException;
import org.springframework.stereotype.Component;

@Component
public class ScheduledReportsScheduler {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final ScheduledReportsEmail reportsEmail;
    private final LegacyScheduledReportsConfigurationService scheduledReportingConfiguration;
    private final DomainTree domainTree;
    private final SchedulingCalendar schedulingCalendar = new SchedulingCalendar();

    public ScheduledReportsScheduler(ScheduledReportsEmail reportsEmail,
                                     LegacyScheduledReportsConfigurationService scheduledReportingConfiguration,
                                     DomainTree domainTree) {
        this.reportsEmail = reportsEmail;
        this.scheduledReportingConfiguration = scheduledReportingConfiguration;
        this.domainTree = domainTree;
    }

    /** will send scheduled reports based on scheduler settings */
    @PmsDefaultScheduled
    private void deliverBySchedule() {
        ThreadUtils.executeProtected(this::deliverScheduledReports, logger);
    }

    public void deliverScheduledReports() {
        final Map<Long, List<SchedulerConfigurationWithId>> configurations =
            scheduledReportingConfiguration.getSchedulerConfigurations(true);
        deliverReports(configurations);
    }

    private void deliverReports(Map<Long, List<SchedulerConfigurationWithId>> configurations) {
        // The logged count is of domains, not of configurations.
        logger.info("Reports delivery has been triggered, {} domain(s) pending to be processed", configurations.size());
        // The catch sits outside both loops, so a mail configuration failure abandons every
        // remaining domain and configuration in this run.
        try {
            for (Map.Entry<Long, List<SchedulerConfigurationWithId>> entry : configurations.entrySet()) {
                long domainId = entry.getKey();
                for (SchedulerConfigurationWithId configuration : entry.getValue()) {
                    deliverReportsToRecipients(domainId, configuration);
                }
            }
        } catch (MailConfigurationException e) {
            logger.warn("Failed to configure mail server", e);
        }
    }

    private void deliverReportsToRecipients(Long domainId, SchedulerConfigurationWithId configuration)
        throws MailConfigurationException {
        // Unknown ids are dropped and the order follows Report's declaration order.
        List<Report> reports = Report.getReportsByIds(configuration.getConfiguration().getReports());
        List<String> recipients = parseRecipients(configuration.getConfiguration().getRecipients());
        // A configuration with no recipients or no known reports is skipped without touching its
        // send times.
        if (recipients.size() > 0 && reports.size() > 0) {
            String domainName = domainTree.getDomainName(domainId);
            try {
                final Locale locale = EntityKt.resolveEnum(
                    configuration.getConfiguration().getLanguage(), Language.class
                ).getLocale();

                List<String> failedRecipients = reportsEmail.send(
                    recipients,
                    domainId,
                    domainName,
                    configuration.getConfiguration().getReportType(),
                    locale,
                    reports.toArray(new Report[0])
                );
                // Delivery counts as successful if any recipient is missing from the failed list.
                // With recipients [a, b], a failed list of [a] is a success, but [a, b] is not,
                // and then the send times stay unchanged.
                boolean success = recipients.stream().anyMatch(recipient -> !failedRecipients.contains(recipient));
                if (success) {
                    // The next time is computed from now, not from the previous scheduled time, so
                    // late runs shift later deliveries.
                    final ZonedDateTime nextSendTime = calcNextSendTimeFromNow(configuration.getConfiguration());
                    scheduledReportingConfiguration.updateLastAndNextSendTimes(
                        configuration.getId(),
                        Instant.now().toEpochMilli(),
                        nextSendTime.toInstant().toEpochMilli()
                    );
                    logger.info(
                        "Reports were successfully sent for '{}' domain (id={}), config(id={}) next delivery scheduled after {}",
                        domainName, domainId, configuration.getId(), DateUtils.yearToMinutesFormatter.format(nextSendTime)
                    );
                }
                // Failures are logged even when the send as a whole counted as a success.
                failedRecipients.forEach((recipient) -> logger.warn("Could not deliver reports for {}", recipient));
            } catch (MailException e) {
                // Only this configuration is abandoned; the loop in deliverReports moves on to the
                // next.
                logger.warn("Could not deliver reports for '{}' domain (id={}) config (id={})", domainName, domainId, configuration.getId(), e);
            }
        }
    }

    /**
     * Package-private, for ScheduledReportsServiceImpl. The domain id comes from the caller, and
     * the single configuration is wrapped in a one-entry map so that manual sends follow the same
     * path, including the send-time update.
     */
    void deliverScheduledReportsNow(long domainId, long configId) {
        SchedulerConfigurationWithId configuration = scheduledReportingConfiguration.readConfiguration(configId);
        deliverReports(FCollections.asMap(FCollections.entry(domainId, Collections.singletonList(configuration))));
    }

    /**
     * The current instant goes through epoch millis into DateUtils.getZonedDateTime before
     * SchedulingCalendar applies the schedule string.
     */
    private ZonedDateTime calcNextSendTimeFromNow(SchedulerConfiguration configuration) {
        return schedulingCalendar.nextSendTime(DateUtils.getZonedDateTime(
            ZonedDateTime.now().toInstant().toEpochMilli()), configuration.getSchedule());
    }

    /**
     * Splits on ";" and trims each part, so " a@x ; b@y " gives [a@x, b@y]. A blank string gives
     * an empty list, a trailing ";" adds nothing, "a;;b" keeps an empty middle entry, and null
     * input throws.
     */
    private List<String> parseRecipients(String allRecipients) {
        List<String> recipients = new ArrayList<>();
        if (allRecipients.trim().length() > 0) {
            for (String recipient : allRecipients.split(";")) {
                recipients.add(recipient.trim());
            }
        }
        return recipients;
    }
}
