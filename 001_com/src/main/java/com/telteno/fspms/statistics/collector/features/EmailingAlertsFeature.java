/*
 * Reports email alerting as used when the root alerting config or any custom forwarding config has
 * email alerting enabled, with recipients, for the kind of alerts this instance covers. The server
 * flag chooses between server alerts and host alerts. All config reads run as the system user
 * through AuthUtils.getAsSystemUser.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.fspms.api.alerts.CustomForwardingService;
import com.telteno.fspms.api.alerts.EmailForwardingConfig;
import com.telteno.fspms.api.mail.EmailAlertService;
import com.telteno.fspms.api.mail.EmailAlertingConfig;
import com.telteno.fspms.auth.AuthUtils;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class EmailingAlertsFeature implements PmFeature {

    private final EmailAlertService alertService;
    private final CustomForwardingService forwardingService;
    /**
     * When true, the mode's server-alert flag is checked; when false, its host-alert flag is
     * checked.
     */
    private final boolean server;

    public EmailingAlertsFeature(EmailAlertService alertService, CustomForwardingService forwardingService,
            boolean server) {
        this.alertService = alertService;
        this.forwardingService = forwardingService;
        this.server = server;
    }

    @Override
    public boolean isUsed() {
        return AuthUtils.getAsSystemUser(() -> {
            EmailAlertingConfig rootConfig = alertService.getConfig();
            // The root config is checked first, and forwarding configs are read only when it is
            // not enabled. A forwarding entry with no email config or no alerting config counts as
            // disabled.
            return isEnabled(rootConfig) ||
                    forwardingService.getConfigurations().stream().anyMatch(
                            conf -> Optional.ofNullable(conf.getEmailConfig())
                                    .map(EmailForwardingConfig::getAlertingConfig)
                                    .map(this::isEnabled)
                                    .orElse(false));
        });
    }

    private boolean isEnabled(EmailAlertingConfig config) {
        // All three conditions must hold: the config is enabled, the recipients are not blank, and
        // the mode serves the chosen alert kind.
        return config.getEnabled() &&
                StringUtils.isNoneBlank(config.getRecipients()) &&
                (server
                        ? config.getAlertingMode().getServesServerAlerts()
                        : config.getAlertingMode().getServesHostAlerts());
    }

}
