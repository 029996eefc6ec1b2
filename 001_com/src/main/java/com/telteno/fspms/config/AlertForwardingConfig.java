/*
 * Wires alert forwarding: one scheduler receives the syslog and email forwarders, the email
 * forwarding rate and a shared scheduled executor. The import brings in the email template beans.
 */
package com.telteno.fspms.config;

import com.telteno.fspms.service.alerting.EmailAlertForwarder;
import com.telteno.fspms.service.alerting.ForwardingScheduler;
import com.telteno.fspms.service.alerting.SyslogAlertForwarder;
import com.telteno.fspms.service.mail.EmailTemplateConfig;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(EmailTemplateConfig.class)
public class AlertForwardingConfig {

    /**
     * When the emailForwardingRate property is absent, this falls back to the SpEL product 10 * 60
     * * 1000 = 600000, which fits an int without overflow.
     */
    @Value("${emailForwardingRate:#{10 * 60 * 1000}}")
    private int emailForwardingRate;

    @Bean
    public ForwardingScheduler forwardingSchedule(
            SyslogAlertForwarder syslogForwarder,
            EmailAlertForwarder emailForwarder,
            ScheduledExecutorService executor) {
        return new ForwardingScheduler(syslogForwarder, emailForwarder, emailForwardingRate, executor);
    }
}
