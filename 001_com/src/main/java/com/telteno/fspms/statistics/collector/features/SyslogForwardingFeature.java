/*
 * Reports syslog forwarding as used when the root syslog alert config or any custom forwarding
 * entry is enabled with a non-blank host address. All config reads run as the system user.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.fspms.api.alerts.CustomForwardingService;
import com.telteno.fspms.api.alerts.SyslogForwardingConfig;
import com.telteno.fspms.api.syslog.SyslogAlertService;
import com.telteno.fspms.auth.AuthUtils;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class SyslogForwardingFeature implements PmFeature {

    private final SyslogAlertService alertService;
    private final CustomForwardingService forwardingService;

    public SyslogForwardingFeature(SyslogAlertService alertService, CustomForwardingService forwardingService) {
        this.alertService = alertService;
        this.forwardingService = forwardingService;
    }

    @Override
    public boolean isUsed() {
        // The root config is checked first, and forwarding entries are read only when it is not
        // enabled. An entry with no syslog config counts as disabled.
        return AuthUtils.getAsSystemUser(() -> isEnabled(alertService.getConfig()) ||
                forwardingService.getConfigurations().stream().anyMatch(
                        conf -> Optional.ofNullable(conf.getSyslogConfig())
                                .map(this::isEnabled)
                                .orElse(false)));
    }

    private boolean isEnabled(SyslogForwardingConfig config) {
        // A blank or null host address makes an otherwise enabled config count as unused.
        return config.isEnabled() && StringUtils.isNoneBlank(config.getHostAddress());
    }

}
