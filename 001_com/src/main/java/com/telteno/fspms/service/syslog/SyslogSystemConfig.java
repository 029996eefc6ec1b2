/*
 * Stores the syslog forwarding configuration as four string settings in the system configuration,
 * under the keys from AlertForwardingSetting. Mandatory propagation requires every call to join an
 * existing transaction. load fills each missing setting with a default: disabled, empty host, UDP
 * and RFC3164. save writes all four settings and then publishes the saved config as an event.
 */
package com.telteno.fspms.service.syslog;

import com.telteno.common.sysconf.SystemConfig;
import com.telteno.fspms.api.alerts.SyslogForwardingConfig;

import java.util.Optional;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(propagation = Propagation.MANDATORY)
public class SyslogSystemConfig implements SyslogConfigStorage {
    private final SystemConfig systemConfig;
    private final ApplicationEventPublisher eventPublisher;

    public SyslogSystemConfig(
            final SystemConfig systemConfig,
            final ApplicationEventPublisher eventPublisher) {
        this.systemConfig = systemConfig;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public SyslogForwardingConfig load() {
        try {
            return new SyslogForwardingConfig(
                    Optional.ofNullable(systemConfig.getSetting(AlertForwardingSetting.ENABLED)).map(Boolean::parseBoolean).orElse(false),
                    Optional.ofNullable(systemConfig.getSetting(AlertForwardingSetting.HOST)).orElse(""),
                    Optional.ofNullable(systemConfig.getSetting(AlertForwardingSetting.PROTOCOL)).map(SyslogForwardingConfig.Protocol::valueOf).orElse(SyslogForwardingConfig.Protocol.UDP),
                    Optional.ofNullable(systemConfig.getSetting(AlertForwardingSetting.FORMAT)).map(SyslogForwardingConfig.Format::valueOf).orElse(SyslogForwardingConfig.Format.RFC3164)
            );
        } catch (final IllegalArgumentException | NullPointerException e) {
            // Example: a stored protocol name that matches no enum constant makes valueOf throw
            // IllegalArgumentException. The host and other valid values are then discarded as
            // well, and the no-argument config is returned.
            return new SyslogForwardingConfig();
        }
    }

    @Override
    public void save(final SyslogForwardingConfig cfg) {
        systemConfig.setSetting(AlertForwardingSetting.ENABLED, String.valueOf(cfg.isEnabled()));
        systemConfig.setSetting(AlertForwardingSetting.PROTOCOL, String.valueOf(cfg.getProtocol()));
        // String.valueOf turns a null host into the text "null" rather than clearing the setting.
        systemConfig.setSetting(AlertForwardingSetting.HOST, String.valueOf(cfg.getHostAddress()));
        systemConfig.setSetting(AlertForwardingSetting.FORMAT, String.valueOf(cfg.getFormat()));
        // Publishes the config object itself as the event, after all four settings are written.
        eventPublisher.publishEvent(cfg);
    }
}
