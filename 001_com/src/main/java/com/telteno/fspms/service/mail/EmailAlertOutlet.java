/*
 * Forwards a batch of alerts as one HTML email to a list of recipients and reports the outcome as
 * an EmailForwardingResult. The one-argument accept takes recipients, the sender and the language
 * from the inherited outlet configuration, while the two-argument form takes them from an
 * EmailForwardingConfig. Both lead into forwardAlerts, which calls sendEmails and maps each thrown
 * exception onto a count, an abort reason or a list of failed recipients. The subject and body are
 * composed inside the sender callback, with AlertEmailBodyGenerator rendering the body.
 */
package com.telteno.fspms.service.mail;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.alert.AlertMessage;
import com.telteno.fspms.api.alerts.EmailForwardingConfig;
import com.telteno.fspms.api.mail.EmailAlertingConfig;
import com.telteno.fspms.api.mail.EmailAlertingConfigKt;
import com.telteno.fspms.api.monitoring.feature.FeatureType;
import com.telteno.fspms.service.alerting.AlertOutlet;
import com.telteno.fspms.service.alerting.ForwardingResult;
import com.telteno.fspms.service.alerting.UnforwardedAlerts;

import java.util.List;
import java.util.Locale;

import javax.mail.MessagingException;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class EmailAlertOutlet extends AlertOutlet<EmailAlertingConfig> {

    private final ConfiguredMailSenderFactory configuredMailSenderFactory;
    private final AlertEmailBodyGenerator alertEmailBodyGenerator;

    public EmailAlertOutlet(ConfiguredMailSenderFactory configuredMailSenderFactory, AlertEmailBodyGenerator alertEmailBodyGenerator) {
        this.configuredMailSenderFactory = configuredMailSenderFactory;
        this.alertEmailBodyGenerator = alertEmailBodyGenerator;
    }

    /**
     * Returns the configuration field inherited from AlertOutlet, which the default accept also
     * reads.
     */
    public EmailAlertingConfig getConfiguration() {
        return configuration;
    }

    @Override
    protected EmailAlertingConfig createEmptyConfiguration() {
        return EmailAlertingConfigKt.createEmpty();
    }

    @Override
    public <T extends AlertMessage> ForwardingResult<T> accept(UnforwardedAlerts<T> unforwardedAlerts) {
        // Recipients come from configuration.getRecipients(), split by EmailAlertingHelper, and
        // the sender is built for FeatureType.EMAIL.
        return forwardAlerts(
                unforwardedAlerts,
                getDefaultAlertRecipients(),
                () -> configuredMailSenderFactory.createMailSender(FeatureType.EMAIL),
                configuration.getLanguage().getLocale()
        );
    }

    @NotNull
    public <T extends AlertMessage> ForwardingResult<T> accept(UnforwardedAlerts<T> unforwardedAlerts, EmailForwardingConfig customConfig) {
        // Recipients, sender and locale all come from the custom config, so the outlet's own
        // configuration is not consulted here.
        List<String> recipients = EmailAlertingHelper.getEmailAlertRecipients(customConfig.getTargets());
        return forwardAlerts(
                unforwardedAlerts,
                recipients,
                () -> configuredMailSenderFactory.createMailSender(customConfig),
                customConfig.getLanguage().getLocale()
        );
    }


    /**
     * The supplier is invoked only inside sendEmails, so no mail sender is created for an empty
     * batch or an empty recipient list.
     */
    private <T extends AlertMessage> ForwardingResult<T> forwardAlerts(
            UnforwardedAlerts<T> unforwardedAlerts,
            List<String> recipients,
            MailSenderSupplier mailSenderSupplier,
            Locale locale
    ) {
        final EmailForwardingResult.Builder<T> resultBuilder = new EmailForwardingResult.Builder<>();
        // An empty batch sends nothing and reports a count of 0 with no last alert.
        if (!unforwardedAlerts.isEmpty()) {
            try {
                sendEmails(unforwardedAlerts, recipients, mailSenderSupplier, locale);
                // Success reports the whole totalCount as forwarded; this also happens when the
                // recipient list was empty and no mail was sent.
                resultBuilder.count(unforwardedAlerts.getTotalCount())
                        .lastAlert(unforwardedAlerts.getLastAlert());
            } catch (MailConfigurationException | MessagingException e) {
                // Configuration and messaging failures abort the batch: a count of 0 with the
                // exception as the reason.
                resultBuilder.count(0L)
                        .abortReason(e);
            } catch (UnableToDeliverException e) {
                // If every recipient of this configuration failed, the send counts as aborted.
                if (e.getUndeliveredAddresses().containsAll(recipients)) {
                    resultBuilder.count(0L)
                            .abortReason(e);
                } else {
                    // Partial delivery still counts every alert as forwarded, and the undelivered
                    // addresses are recorded on the result.
                    resultBuilder.failedRecipients(e.getUndeliveredAddresses())
                            .count(unforwardedAlerts.getTotalCount())
                            .lastAlert(unforwardedAlerts.getLastAlert());
                }
            }
        } else {
            resultBuilder.count(0L);
        }
        return resultBuilder.build();
    }

    private List<String> getDefaultAlertRecipients() {
        return EmailAlertingHelper.getEmailAlertRecipients(configuration.getRecipients());
    }

    private <T extends AlertMessage> void sendEmails(UnforwardedAlerts<T> unforwardedAlerts, List<String> recipients, MailSenderSupplier mailSenderSupplier, Locale locale) throws MailConfigurationException, MessagingException, UnableToDeliverException {
        // An empty list skips creating a sender and composing a message.
        if (!recipients.isEmpty()) {
            MailSender mailSender = mailSenderSupplier.create();
            // Subject and body are computed only when the mail sender invokes this composer on the
            // message it created.
            mailSender.sendMessage(message -> message.addRecipients(recipients)
                    .setSubject(composeMessageSubject(unforwardedAlerts,locale))
                    .setHtml(composeMessageBody(unforwardedAlerts,locale))
            );
        }
    }

    private String composeMessageSubject(UnforwardedAlerts<? extends AlertMessage> unforwardedAlerts, Locale locale) {
        // The subject carries totalCount, not the size of the chunk being sent.
        return ResourceUtils.getResourceString("emailSubject", locale, unforwardedAlerts.getTotalCount());
    }

    private String composeMessageBody(UnforwardedAlerts<? extends AlertMessage> unforwardedAlerts, Locale locale) {
        return alertEmailBodyGenerator.composeEmail(
                unforwardedAlerts.getAlerts(),
                unforwardedAlerts.getTotalCount(),
                unforwardedAlerts.getMinimumSeverity(),
                locale
        );
    }


}
