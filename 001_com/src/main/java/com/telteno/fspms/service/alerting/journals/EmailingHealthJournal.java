/*
 * Emails each server alert under the global email configuration and under every custom per-domain
 * email configuration that is enabled and set to serve server alerts. The global configuration is
 * read from the email outlet on every call, so a new configuration applies to the next alert. Each
 * send resolves recipients, builds a mail sender only when there are recipients, and composes a
 * localized subject and body. Delivery and mail setup failures are logged, not rethrown, so a
 * caught failure under one configuration does not stop the others.
 */
package com.telteno.fspms.service.alerting.journals;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.alert.AlertMessage;
import com.telteno.fspms.alert.server.HealthJournal;
import com.telteno.fspms.alert.server.ServerAlert;
import com.telteno.fspms.api.alerts.EmailForwardingConfig;
import com.telteno.fspms.api.mail.EmailAlertingConfig;
import com.telteno.fspms.api.monitoring.feature.FeatureType;
import com.telteno.fspms.service.alerting.CustomForwardingConfigHolder;
import com.telteno.fspms.service.alerting.EmailOutletConfig;
import com.telteno.fspms.service.mail.ConfiguredMailSenderFactory;
import com.telteno.fspms.service.mail.EmailAlertOutlet;
import com.telteno.fspms.service.mail.EmailAlertingHelper;
import com.telteno.fspms.service.mail.MailConfigurationException;
import com.telteno.fspms.service.mail.MailSender;
import com.telteno.fspms.service.mail.MailSenderSupplier;
import com.telteno.fspms.service.mail.UnableToDeliverException;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailException;

public class EmailingHealthJournal implements HealthJournal {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final ConfiguredMailSenderFactory mailSenderFactory;
    /**
     * A supplier rather than a stored value, so each log call sees the outlet's current
     * configuration; the outlet itself is not kept.
     */
    private final Supplier<EmailAlertingConfig> emailAlertingConfig;
    private final CustomForwardingConfigHolder customForwardingConfigHolder;

    public EmailingHealthJournal(
            EmailAlertOutlet emailAlertOutlet,
            ConfiguredMailSenderFactory mailSenderFactory,
            CustomForwardingConfigHolder customForwardingConfigHolder) {

        this.mailSenderFactory = mailSenderFactory;
        this.emailAlertingConfig = emailAlertOutlet::getConfiguration;
        this.customForwardingConfigHolder = customForwardingConfigHolder;
    }

    @Override
    public void log(ServerAlert serverAlert) {

        EmailAlertingConfig config = emailAlertingConfig.get();
        // Global sending needs both alerting enabled and an alerting mode that serves server
        // alerts; custom configs are checked the same way below, whatever the global result.
        if (config.alertingEnabled() && config.getAlertingMode().getServesServerAlerts()) {
            sendEmailWithGlobalConfig(serverAlert, config);
        }

        customForwardingConfigHolder.getEmailConfigs().stream()
                .filter(outletConfig -> outletConfig.getConfig().getEnabled())
                .filter(outletConfig -> outletConfig.getConfig().getAlertingMode().getServesServerAlerts())
                .forEach(emailOutletConfig -> sendEmailWithCustomConfig(serverAlert, emailOutletConfig));
    }

    private void sendEmailWithGlobalConfig(ServerAlert serverAlert, EmailAlertingConfig config) {
        // Passes a sender factory rather than a sender, so nothing is created when the recipient
        // list turns out empty.
        sendEmail(
                serverAlert,
                EmailAlertingHelper.getEmailAlertRecipients(config.getRecipients()),
                () -> mailSenderFactory.createMailSender(FeatureType.EMAIL),
                "global configuration",
                config.getLanguage().getLocale());
    }

    private void sendEmailWithCustomConfig(ServerAlert serverAlert, EmailOutletConfig emailOutletConfig) {
        EmailForwardingConfig forwardingConfig = emailOutletConfig.getConfig();
        // The description carries the domain id so log entries name the custom configuration that
        // failed, for example "custom configuration on domain with id=7".
        sendEmail(
                serverAlert,
                EmailAlertingHelper.getEmailAlertRecipients(forwardingConfig.getTargets()),
                () -> mailSenderFactory.createMailSender(forwardingConfig),
                "custom configuration on domain with id=" + emailOutletConfig.getDomainId(),
                forwardingConfig.getLanguage().getLocale());
    }

    private void sendEmail(ServerAlert serverAlert, List<String> recipients, MailSenderSupplier mailSenderSupplier, String configDescription, Locale locale) {
        // No recipients means no mail is sent and no sender is created.
        if (recipients.isEmpty()) {
            return;
        }
        // Both catch blocks only log, so the caller goes on to the next configuration.
        try {
            MailSender mailSender = mailSenderSupplier.create();
            mailSender.sendMessage(message ->
                    message.addRecipients(recipients)
                            .setSubject(composeMessageSubject(serverAlert, locale))
                            .setText(serverAlert.getAlertInfo(locale).getMessage()));
        } catch (MailException | MessagingException | UnableToDeliverException e) {
            logger.error("Failed to email server alert with " + configDescription, e);
        } catch (MailConfigurationException e) {
            logger.error("Failed to configure mail server with " + configDescription, e);
        }
    }


    private static String composeMessageSubject(AlertMessage alert, Locale locale) {
        // Looks up the localized severity name under a key built from the level, so level 2 reads
        // severity.2, then formats that name into the emailSubject resource text.
        String alertSeverityVisibleName = ResourceUtils.getResourceString("severity." + alert.getSeverity().getLevel(), locale);
        //Format the message subject with the severity name
        return ResourceUtils.getResourceString("emailSubject", locale, alertSeverityVisibleName);
    }
}
