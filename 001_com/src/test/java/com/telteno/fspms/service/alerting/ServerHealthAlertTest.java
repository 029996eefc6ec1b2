/*
 * Checks server health alerts. With one new host waiting to be imported, checkHealth raises a
 * warning alert. The alert goes to a loopback UDP syslog receiver and, with e-mail alerting in
 * SERVER_ALERTS mode, to an SmtpSink. A second checkHealth within the day sends no mail, while
 * checkHealthImmediately sends it again. Syslog and e-mail are switched off in finally because the
 * shared server keeps these settings.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.fspms.alert.server.ServerHealthMonitor;
import com.telteno.fspms.api.alerts.EmailAlertingMode;
import com.telteno.fspms.api.alerts.SyslogForwardingConfig;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.mail.EmailAlertService;
import com.telteno.fspms.api.mail.EmailAlertingConfig;
import com.telteno.fspms.api.mail.MailServerConfigData;
import com.telteno.fspms.api.mail.MailServerConfigurationService;
import com.telteno.fspms.api.syslog.SyslogAlertService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server health check raises a server alert (new hosts wait for import) and journals it to
 * syslog and e-mail; the same alert is not repeated within a day unless the check is run now.
 */
class ServerHealthAlertTest {

    private final AlertServer server = AlertServer.get();

    @Test
    void healthAlertGoesToSyslogAndEmailOnceADay() throws Exception {
        // addNewHost leaves the host waiting for import, which is the condition the e-mail body
        // reports.
        server.addNewHost("waiting-host", "waiting-host-uid");
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             SmtpSink smtp = new SmtpSink()) {
            receiver.setSoTimeout(10_000);
            server.bean(SyslogAlertService.class).setConfig(new SyslogForwardingConfig(true,
                    "127.0.0.1:" + receiver.getLocalPort(), SyslogForwardingConfig.Protocol.UDP, SyslogForwardingConfig.Format.RFC3164));
            server.bean(MailServerConfigurationService.class).saveConfig(
                    new MailServerConfigData(smtp.address(), "pm@example.test", "", null), null);
            // SERVER_ALERTS mode mails only the alerts raised by the server itself.
            server.bean(EmailAlertService.class).setConfig(new EmailAlertingConfig(true,
                    EmailAlertingMode.SERVER_ALERTS, "admin@example.test", 20, Severity.INFO));
            ServerHealthMonitor monitor = server.bean(ServerHealthMonitor.class);

            monitor.checkHealth();

            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            receiver.receive(packet);
            String syslog = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(syslog.startsWith("<36>"), syslog);
            // The oid is compared as the literal string the server sends for this alert.
            assertTrue(syslog.contains("oid=\"1.3.6.1.4.1.2213.84.2147483647.20\""), syslog);
            SmtpSink.Mail mail = smtp.next();
            assertEquals("Policy Manager Server alert: Warning", mail.subject());
            assertTrue(mail.body().contains("1 new host(s) are waiting to be imported"), mail.body());

            // A repeated check within the day must not send a second mail; pending() is read
            // without waiting.
            monitor.checkHealth();
            assertEquals(0, smtp.pending(), "the alert is not repeated within a day");

            // The immediate check ignores the daily limit, and next() fails if no mail arrives
            // within 10 s.
            monitor.checkHealthImmediately();
            smtp.next();
        } finally {
            server.disableSyslog();
            server.bean(EmailAlertService.class).setConfig(
                    new EmailAlertingConfig(false, EmailAlertingMode.HOST_AND_SERVER_ALERTS, "", 20, Severity.INFO));
        }
    }
}
