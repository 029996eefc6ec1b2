/*
 * Drives e-mail forwarding of host alerts against an SmtpSink. Alerts are uploaded through the
 * host-protocol helpers of HostAlertUploadTest, and configure() points the mail server and the
 * global e-mail alerting at the sink. forward() runs one batch of the forwarder and returns its
 * reports. The cases cover one alert sent once, a severity filter, a batch limit, a retry after
 * the mail server was unreachable, and a domain configuration whose only recipient is refused. All
 * settings are global on the shared server, so each test ends with forwarding switched off.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.fspms.api.alerts.CustomForwardingService;
import com.telteno.fspms.api.alerts.EmailAlertingMode;
import com.telteno.fspms.api.alerts.EmailForwardingConfig;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.mail.EmailAlertService;
import com.telteno.fspms.api.mail.EmailAlertingConfig;
import com.telteno.fspms.api.mail.MailServerConfigData;
import com.telteno.fspms.api.mail.MailServerConfigurationService;
import com.telteno.fspms.auth.AuthUtils;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.telteno.fspms.service.alerting.HostAlertUploadTest.alertFile;
import static com.telteno.fspms.service.alerting.HostAlertUploadTest.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Uploaded alerts are e-mailed by the e-mail forwarding job (the alert.html template) to an SMTP
 * server on 127.0.0.1.
 */
class EmailAlertForwardingTest {

    private final AlertServer server = AlertServer.get();

    /**
     * Runs after every test, so a configuration still enabled cannot send one test's leftover
     * alerts during the next test.
     */
    @AfterEach
    void disableForwarding() {
        server.bean(EmailAlertService.class).setConfig(
                new EmailAlertingConfig(false, EmailAlertingMode.HOST_AND_SERVER_ALERTS, "", 20, Severity.INFO));
    }

    private void configure(String mailServer, String recipients, int batchSize, Severity minimumSeverity) {
        server.bean(MailServerConfigurationService.class).saveConfig(
                new MailServerConfigData(mailServer, "pm@example.test", "", null), null);
        server.bean(EmailAlertService.class).setConfig(
                new EmailAlertingConfig(true, EmailAlertingMode.HOST_ALERTS, recipients, batchSize, minimumSeverity));
    }

    /**
     * As the tests use it, an empty list means no configuration had alerts waiting to be sent.
     */
    private List<AlertForwarderReport> forward() {
        return server.bean(EmailAlertForwarder.class).forwardNextBatch();
    }

    @Test
    void uploadedAlertIsEmailedOnce() throws Exception {
        server.addHost(server.rootDomainId(), "mail-host", "mail-host-uid");
        try (SmtpSink smtp = new SmtpSink()) {
            configure(smtp.address(), "admin@example.test", 20, Severity.INFO);
            // A severity 3 alert appears in the mail as Error, which the check on the body
            // confirms.
            assertEquals(200, upload(server, "mail-host-uid", alertFile(3, 1_700_000_000L)).statusCode());

            List<AlertForwarderReport> reports = forward();

            assertEquals(1, reports.size());
            assertEquals(1, reports.get(0).forwardedCount());
            SmtpSink.Mail mail = smtp.next();
            assertEquals(List.of("admin@example.test"), mail.recipients);
            assertEquals("Policy Manager Server: 1 new alerts", mail.subject());
            String body = mail.body();
            assertTrue(body.contains("Policy Manager Server received 1 alerts"), body);
            assertTrue(body.contains("<b>Error</b>"), body);
            assertTrue(body.contains("<b>mail-host</b>"), body);
            assertTrue(body.contains("Installation of Client Security failed: disk full"), body);

            // An empty second run and no further mail show that a sent alert is marked and never
            // sent again.
            assertTrue(forward().isEmpty());
            assertEquals(0, smtp.pending());
        }
    }

    @Test
    void alertsBelowTheMinimumSeverityAreNotEmailed() throws Exception {
        server.addHost(server.rootDomainId(), "severity-host", "severity-host-uid");
        try (SmtpSink smtp = new SmtpSink()) {
            // With ERROR as the minimum, the severity 2 alert (Warning) is left out and the
            // severity 4 alert (Fatal error) passes, so the mail counts 1 alert.
            configure(smtp.address(), "admin@example.test", 20, Severity.ERROR);
            upload(server, "severity-host-uid", alertFile(2, 1_700_000_000L));
            upload(server, "severity-host-uid", alertFile(4, 1_700_000_100L));

            forward();

            String body = smtp.next().body();
            assertTrue(body.contains("received 1 alerts with severity Error or higher"), body);
            assertTrue(body.contains("<b>Fatal error</b>"), body);
            assertFalse(body.contains("<b>Warning</b>"), body);
        }
    }

    @Test
    void alertsBeyondTheBatchSizeAreCountedButNotListed() throws Exception {
        server.addHost(server.rootDomainId(), "batch-host", "batch-host-uid");
        try (SmtpSink smtp = new SmtpSink()) {
            // With a batch size of 2 and three alerts, the subject counts all 3 but the body lists
            // only 2.
            configure(smtp.address(), "admin@example.test", 2, Severity.INFO);
            for (int i = 0; i < 3; i++) {
                upload(server, "batch-host-uid", alertFile(3, 1_700_000_000L + i));
            }

            forward();

            SmtpSink.Mail mail = smtp.next();
            assertEquals("Policy Manager Server: 3 new alerts", mail.subject());
            String body = mail.body();
            // split with limit -1 keeps trailing empty strings, so the number of pieces minus one
            // is the number of occurrences: 2 listed alerts give 3 pieces.
            assertEquals(2, body.split("Installation failed", -1).length - 1, body);
            // The whole backlog is done: the next run sends nothing, and the e-mail says so.
            assertTrue(forward().isEmpty());
            assertTrue(body.contains("received 2 of 3 alerts (only these are listed; the others are in Policy Manager Console)"), body);
        }
    }

    @Test
    void alertsStayQueuedWhileTheMailServerIsUnreachable() throws Exception {
        server.addHost(server.rootDomainId(), "retry-host", "retry-host-uid");
        // Binding port 0 and closing the socket again yields a port with no listener, so sending
        // to it fails until SmtpSink(port) binds it later.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        configure("127.0.0.1:" + port, "admin@example.test", 20, Severity.INFO);
        upload(server, "retry-host-uid", alertFile(3, 1_700_000_000L));

        List<AlertForwarderReport> failed = forward();

        // The run is reported as aborted with nothing forwarded, and the alert stays queued.
        assertTrue(failed.get(0).isForwardingAborted());
        assertEquals(0, failed.get(0).forwardedCount());
        // SmtpSink sets SO_REUSEADDR before it binds, so it can take the port that was just freed.
        try (SmtpSink smtp = new SmtpSink(port)) {
            // The same queued alert is delivered on the next run, once the server is reachable.
            assertEquals(1, forward().get(0).forwardedCount());
            assertTrue(smtp.next().body().contains("retry-host"));
        }
    }

    @Test
    void customDomainConfigWhoseRecipientsAreAllRefusedKeepsItsAlerts() throws Exception {
        long domainId = server.addSubdomain(server.rootDomainId(), "custom-mail-domain");
        server.addHost(domainId, "custom-mail-host", "custom-mail-host-uid");
        try (SmtpSink smtp = new SmtpSink("refused@example.test")) {
            // The global configuration has its own recipients but is off; the domain has its own.
            server.bean(MailServerConfigurationService.class).saveConfig(
                    new MailServerConfigData(smtp.address(), "pm@example.test", "", null), null);
            server.bean(EmailAlertService.class).setConfig(new EmailAlertingConfig(false,
                    EmailAlertingMode.HOST_ALERTS, "admin@example.test", 20, Severity.INFO));
            // The domain configuration is enabled, and the refused address is its only recipient.
            EmailForwardingConfig custom = new EmailForwardingConfig(true, "refused@example.test",
                    EmailAlertingMode.HOST_ALERTS, Severity.INFO, 20, true, null, "custom-mail-credentials");
            AuthUtils.runAsSystemUser(() -> server.bean(CustomForwardingService.class).saveConfig(domainId, custom, ""));
            upload(server, "custom-mail-host-uid", alertFile(3, 1_700_000_000L));

            List<AlertForwarderReport> reports = forward();

            // The report is named custom_ plus the domain id, which shows the alert went to the
            // domain configuration and not to the disabled global one.
            assertEquals("custom_" + domainId, reports.get(0).getConfigDescription());
            assertTrue(reports.get(0).isForwardingAborted(), "no recipient got the alert");
            assertEquals(0, reports.get(0).forwardedCount());
            // A second run reports again because the alert was never marked as sent.
            assertEquals(1, forward().size(), "the alert is tried again");
        } finally {
            // Turns the domain configuration off, so later forwarding runs see no report for this
            // domain.
            AuthUtils.runAsSystemUser(() -> server.bean(CustomForwardingService.class).saveConfig(domainId,
                    new EmailForwardingConfig(false, "", EmailAlertingMode.HOST_ALERTS, Severity.INFO, 20,
                            true, null, "custom-mail-credentials"), ""));
        }
    }
}
