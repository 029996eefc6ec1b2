/*
 * Renders each requested report into memory with a single exporter and mails them together as
 * attachments of one message. Each attachment is named "<report id>.<format>". The return value
 * lists the recipients not reached: empty on success, the addresses reported undelivered, or every
 * recipient after any other error, which is logged. MailConfigurationException is rethrown, and
 * the exporter is closed on every path before the catch blocks run.
 */
package com.telteno.fspms.service.reporting;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.service.mail.ConfiguredMailSenderFactory;
import com.telteno.fspms.service.mail.MailConfigurationException;
import com.telteno.fspms.service.mail.MailSender;
import com.telteno.fspms.service.mail.UnableToDeliverException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailException;
import org.springframework.stereotype.Component;

@Component
public class ScheduledReportsEmail {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    private final ReportsExporterFactory reportsExporterFactory;
    private final ConfiguredMailSenderFactory mailSenderFactory;

    public ScheduledReportsEmail(ReportsExporterFactory reportsExporterFactory, ConfiguredMailSenderFactory mailSenderFactory) {
        this.reportsExporterFactory = reportsExporterFactory;
        this.mailSenderFactory = mailSenderFactory;
    }

    /**
     * Sends scheduled reports email.
     *
     * @param recipients emails
     * @param domainId domain
     * @return list of emails which failed
     */
    public List<String> send(List<String> recipients, long domainId, String domainName,
                             ReportExporterType exporterType, Locale locale, Report... reports)
        throws MailException, MailConfigurationException {
        // The exporter stays open while all reports are rendered and the message is sent.
        try (
            ReportsExporter exporter = reportsExporterFactory.getReportsExporter(exporterType.getBeanName())
        ) {
            // Every report is rendered before a mail sender is created. If one export fails, no
            // mail is sent and the generic catch returns all recipients.
            final Map<String, byte[]> reportContents = getReportContents(reports, StringUtils.toLowerCase(exporterType.name()), domainId, exporter, locale);
            final MailSender mailSender = mailSenderFactory.createMailSender();

            // The subject text takes the domain name as its format argument, and the body text has
            // no arguments.
            mailSender.sendMessage((message) ->
                message
                    .setSubject(ResourceUtils.getResourceString("emailSubject", locale, new Object[]{domainName}))
                    .addRecipients(recipients)
                    .setText(ResourceUtils.getResourceString("emailText", locale, new Object[0]))
                    .addAttachments(reportContents));

            return Collections.emptyList();
        } catch (UnableToDeliverException ex) {
            return ex.getUndeliveredAddresses();
        } catch (MailConfigurationException e) {
            // Rethrown so the caller can handle a mail-server setup problem apart from failures
            // for individual addresses.
            throw e;
        } catch (Exception e) {
            // This includes IOException from rendering, which counts as a failure for every
            // recipient.
            logger.error(e.getMessage(), e);
            return recipients;
        }
    }

    private Map<String, byte[]> getReportContents(Report[] reports, String fileExtension, long domainId,
                                                  ReportsExporter reportsExporter, Locale locale) throws IOException {
        // The HashMap leaves attachment order unspecified. A report listed twice is rendered twice
        // but keeps one entry; for example, AV_TOP10 as PDF is stored under "av.top10.pdf".
        final Map<String, byte[]> nameToContent = new HashMap<>();
        for (Report report : reports) {
            // Each report gets a fresh buffer so contents do not run together.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            reportsExporter.exportReport(domainId, report, out, locale);
            nameToContent.put(String.format("%s.%s", report.getId(), fileExtension), out.toByteArray());
        }
        return nameToContent;
    }
}
