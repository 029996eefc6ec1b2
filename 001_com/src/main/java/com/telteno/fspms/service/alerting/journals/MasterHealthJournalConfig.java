/*
 * Spring configuration that publishes the HealthJournal bean, a composite that records each server
 * alert first in the server.alerts log, then by email, then to syslog. The email and syslog
 * journals get the same custom forwarding config holder, so both follow the same per-domain custom
 * configurations.
 */
package com.telteno.fspms.service.alerting.journals;

import com.telteno.fspms.alert.server.HealthJournal;
import com.telteno.fspms.service.alerting.CustomForwardingConfigHolder;
import com.telteno.fspms.service.mail.ConfiguredMailSenderFactory;
import com.telteno.fspms.service.mail.EmailAlertOutlet;
import com.telteno.fspms.service.syslog.SyslogAlertOutlet;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MasterHealthJournalConfig {

    @Bean
    public HealthJournal healthJournal(
            EmailAlertOutlet emailOutlet,
            SyslogAlertOutlet syslogOutlet,
            ConfiguredMailSenderFactory configuredMailSenderFactory,
            CustomForwardingConfigHolder customForwardingConfigHolder
    ) {

        return new HealthJournals(
                new LogFileHealthJournal(),
                new EmailingHealthJournal(emailOutlet, configuredMailSenderFactory, customForwardingConfigHolder),
                new SyslogHealthJournal(syslogOutlet, customForwardingConfigHolder)
        );
    }
}
