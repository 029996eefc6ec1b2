/*
 * Exposes reading and changing of the syslog forwarding configuration as the syslogAlertService
 * bean. At startup it loads the stored config, validates it and hands it to the configurable
 * consumer with initial set to true. setConfig validates the new config and, only when it is
 * valid, does all of the following in one transaction: saves it, updates the syslog last-forwarded
 * alert id, reconfigures the consumer and, when forwarding is off, publishes a disabled event. An
 * invalid config is ignored without any error, both at startup and on set.
 */
package com.telteno.fspms.service.syslog;

import com.telteno.fspms.api.alerts.SyslogForwardingConfig;
import com.telteno.fspms.api.syslog.SyslogAlertService;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.alerting.Configurable;
import com.telteno.fspms.service.alerting.GlobalSyslogConfigDisabledEvent;
import com.telteno.fspms.service.alerting.UnforwardedAlertsRepository;
import com.google.common.collect.ImmutableMap;

import javax.annotation.PostConstruct;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionOperations;

@Service("syslogAlertService")
public final class SyslogConfigurator implements SyslogAlertService {
    private final Configurable<CheckedSyslogConfig> configConsumer;
    private final SyslogConfigStorage configStorage;
    private final DbOperations dbOperations;
    private final UnforwardedAlertsRepository alertsRepository;
    private final ApplicationEventPublisher eventPublisher;

    public SyslogConfigurator(
            final Configurable<CheckedSyslogConfig> configConsumer,
            final SyslogConfigStorage configStorage,
            final DbOperations dbOperations,
            final UnforwardedAlertsRepository alertsRepository,
            final ApplicationEventPublisher eventPublisher) {
        this.configConsumer = configConsumer;
        this.configStorage = configStorage;
        this.dbOperations = dbOperations;
        this.alertsRepository = alertsRepository;
        this.eventPublisher = eventPublisher;
    }

    @PostConstruct
    private void init() {
        // getConfig opens its own transaction, so this works even though startup runs outside one.
        final CheckedSyslogConfig checkedConfig = CheckedSyslogConfigFactoryKt.createValidatedConfig(getConfig());
        if (checkedConfig.isValid()) {
            configConsumer.configure(checkedConfig, true);
        }
    }

    @Override
    public void setConfig(final SyslogForwardingConfig forwardingConfig) {
        final CheckedSyslogConfig checkedConfig = CheckedSyslogConfigFactoryKt.createValidatedConfig(forwardingConfig);
        if (checkedConfig.isValid()) {
            transaction().execute(status -> {
                configStorage.save(forwardingConfig);
                // Sets the syslog last-forwarded alert id to the newest existing alert id, so by
                // that property's meaning every alert stored so far counts as already forwarded.
                dbOperations.updatePmsProperties(ImmutableMap.of("fspms.alerting.lastForwardedAlertId.syslog",
                        String.valueOf(alertsRepository.getLastAlertId())));
                // Runs only after both writes succeed; a runtime exception from configure escapes
                // the callback, and with Spring's TransactionTemplate the writes are then rolled
                // back.
                configConsumer.configure(checkedConfig, false);
                // The event is published only when the new config turns forwarding off, not when
                // it is enabled.
                if (!checkedConfig.alertingEnabled()) {
                    eventPublisher.publishEvent(new GlobalSyslogConfigDisabledEvent());
                }
                return null;
            });
        }

    }

    @Override
    public SyslogForwardingConfig getConfig() {
        // Needs a transaction because SyslogSystemConfig uses mandatory propagation and throws
        // when called outside one.
        return transaction().execute(status -> configStorage.load());
    }

    private TransactionOperations transaction() {
        return dbOperations.getTransactionOperations();
    }
}
