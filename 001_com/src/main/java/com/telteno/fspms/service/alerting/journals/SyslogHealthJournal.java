/*
 * Sends each server alert to syslog under the global outlet configuration when that outlet is
 * enabled, and under every enabled custom per-domain syslog configuration. The alert is wrapped
 * once as a one-element unforwarded batch, and the same wrapper goes to each send. Abort reasons
 * from the outlet's results are logged, not rethrown.
 */
package com.telteno.fspms.service.alerting.journals;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.fspms.alert.AlertMessage;
import com.telteno.fspms.alert.server.HealthJournal;
import com.telteno.fspms.alert.server.ServerAlert;
import com.telteno.fspms.service.alerting.CustomForwardingConfigHolder;
import com.telteno.fspms.service.alerting.ForwardingResult;
import com.telteno.fspms.service.alerting.SyslogOutletConfig;
import com.telteno.fspms.service.alerting.UnforwardedAlerts;
import com.telteno.fspms.service.alerting.UnforwardedAlertsKt;
import com.telteno.fspms.service.syslog.SyslogAlertOutlet;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogHealthJournal implements HealthJournal {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final SyslogAlertOutlet syslogAlertOutlet;
    private final CustomForwardingConfigHolder customForwardingConfigHolder;

    public SyslogHealthJournal(SyslogAlertOutlet syslogAlertOutlet, CustomForwardingConfigHolder customForwardingConfigHolder) {
        this.syslogAlertOutlet = syslogAlertOutlet;
        this.customForwardingConfigHolder = customForwardingConfigHolder;
    }

    @Override
    public void log(ServerAlert serverAlert) {
        // The total count of 1 matches the single alert; the wrapper is built once and reused for
        // the global send and every custom send.
        UnforwardedAlerts<AlertMessage> alertWrapper = UnforwardedAlertsKt.unforwardedAlerts(Collections.singletonList(serverAlert), 1L);
        if (syslogAlertOutlet.isEnabled()) {
            forwardWithGlobalConfig(alertWrapper);
        }
        customForwardingConfigHolder.getSyslogConfigs().stream()
                .filter(syslogOutletConfig -> syslogOutletConfig.getConfig().isEnabled())
                .forEach(syslogOutletConfig -> forwardWithCustomConfig(alertWrapper, syslogOutletConfig));
    }

    private void forwardWithGlobalConfig(UnforwardedAlerts<AlertMessage> alertWrapper) {
        // The one-argument accept relies on the outlet's own configuration, which isEnabled was
        // checked against just above.
        ForwardingResult<AlertMessage> forwardingResult = syslogAlertOutlet.accept(alertWrapper);
        forwardingResult.getAbortReason()
                .ifPresent(e -> logger.error("Failed to send server alert to syslog with global configuration", e));
    }

    private void forwardWithCustomConfig(UnforwardedAlerts<AlertMessage> alertWrapper, SyslogOutletConfig syslogOutletConfig) {
        // The two-argument accept passes the custom configuration along with the wrapped alert.
        ForwardingResult<AlertMessage> result = syslogAlertOutlet.accept(alertWrapper, syslogOutletConfig.getConfig());
        result.getAbortReason().ifPresent(e -> {
            // The domain id is read only on failure, to name the failing configuration in the log.
            long domainId = syslogOutletConfig.getDomainId();
            logger.error("Failed to send server alert to syslog with custom configuration on domain with id=" + domainId, e);
        });
    }
}
