/*
 * Stores the mail server settings through MailServerConfigurationService and sends the test e-mail
 * through TestEmailSender against an SmtpSink. The first case saves with a password, saves again
 * with null, and reads the settings back. It then checks that the sink saw an AUTH PLAIN login
 * carrying the stored password. The second case maps three failures to their status messages: a
 * bad recipient, an unreachable server and empty settings.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.fspms.api.mail.MailServerConfigData;
import com.telteno.fspms.api.mail.MailServerConfigurationService;
import com.telteno.fspms.api.mail.SendTestEmailStatus;
import com.telteno.fspms.api.mail.TestEmailSender;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The mail server settings are stored (the password in the secure storage) and the test e-mail
 * job sends a message through them.
 */
class MailServerConfigurationTest {

    private final AlertServer server = AlertServer.get();

    @Test
    void storedSettingsSendTheTestEmail() throws Exception {
        try (SmtpSink smtp = new SmtpSink()) {
            MailServerConfigurationService configService = server.bean(MailServerConfigurationService.class);
            // The password is the second argument, kept apart from MailServerConfigData.
            configService.saveConfig(new MailServerConfigData(smtp.address(), "pm@example.test", "mailer", null), "s3cret");
            // Saving again without a password keeps the stored one.
            configService.saveConfig(new MailServerConfigData(smtp.address(), "pm@example.test", "mailer", null), null);

            MailServerConfigData loaded = configService.loadConfig();
            assertEquals(smtp.address(), loaded.getServerAddress());
            assertEquals("mailer", loaded.getLogin());
            // The stored password is still s3cret, even though the last save passed null.
            assertEquals("s3cret", configService.getRootPassword());

            SendTestEmailStatus status = server.bean(TestEmailSender.class)
                    .sendTestEmail("admin@example.test", loaded, null, null, true);

            assertEquals(SendTestEmailStatus.createSuccess("The test message was sent"), status);
            SmtpSink.Mail mail = smtp.next();
            // The sink records the AUTH PLAIN login as user:password, which shows the stored
            // password reached the server.
            assertEquals("mailer:s3cret", mail.credentials);
            assertEquals("Policy Manager Server test message", mail.subject());
            assertEquals("pm@example.test", mail.message.getFrom()[0].toString());
        }
    }

    @Test
    void testEmailReportsWhyItFailed() throws Exception {
        // Binding port 0 and closing the socket again gives a port that nothing listens on.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MailServerConfigData unreachable = new MailServerConfigData("127.0.0.1:" + port, "pm@example.test", "", null);
        TestEmailSender sender = server.bean(TestEmailSender.class);

        // The recipient error is reported even though the server is also unreachable, so the
        // recipient is checked first.
        assertEquals(SendTestEmailStatus.createFailure("The recipient address is not valid"),
                sender.sendTestEmail("not an address", unreachable, null, null, false));
        assertEquals(SendTestEmailStatus.createFailure("The e-mail server could not send the message"),
                sender.sendTestEmail("admin@example.test", unreachable, null, null, false));
        // Empty address and sender fields count as invalid settings.
        assertEquals(SendTestEmailStatus.createFailure("The e-mail server settings are not valid"),
                sender.sendTestEmail("admin@example.test", new MailServerConfigData("", "", "", null), null, null, false));
    }
}
