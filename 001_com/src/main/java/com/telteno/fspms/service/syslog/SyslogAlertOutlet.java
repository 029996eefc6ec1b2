/*
 * Forwards alerts to syslog as a Spring component, using the CheckedSyslogConfig held in the
 * inherited configuration field. On reconfiguration and on shutdown, the current client is shut
 * down first, before the base class receives anything new. Both accept overloads wrap a
 * ConfiguredSiemProcessor in the feature-status notifier and hand it to forwardAlerts, which
 * builds the ForwardingResult. The two-argument accept uses a freshly validated config for that
 * one call only.
 */
package com.telteno.fspms.service.syslog;

import com.telteno.fspms.alert.AlertMessage;
import com.telteno.fspms.api.alerts.SyslogForwardingConfig;
import com.telteno.fspms.monitoring.feature.SyslogFeatureStatusService;
import com.telteno.fspms.service.alerting.AlertOutlet;
import com.telteno.fspms.service.alerting.ForwardingResult;
import com.telteno.fspms.service.alerting.UnforwardedAlerts;

import java.io.IOException;
import java.util.function.Consumer;

import javax.annotation.PreDestroy;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class SyslogAlertOutlet extends AlertOutlet<CheckedSyslogConfig> {

    private final SyslogFeatureStatusService syslogFeatureStatusService;

    public SyslogAlertOutlet(final SyslogFeatureStatusService syslogFeatureStatusService) {
        this.syslogFeatureStatusService = syslogFeatureStatusService;
    }

    @PreDestroy
    public void destroy() {
        configuration.getClient().shutdown();
    }

    @Override
    public void configure(final CheckedSyslogConfig config, final boolean initial) {
        // Shuts down the old client even if the incoming config is equal to the current one;
        // initial is passed through unchanged.
        configuration.getClient().shutdown();
        super.configure(config, initial);
    }

    @Override
    protected CheckedSyslogConfig createEmptyConfiguration() {
        return CheckedSyslogConfigFactoryKt.createDisabled();
    }

    @Override
    public <T extends AlertMessage> ForwardingResult<T> accept(final UnforwardedAlerts<T> unforwardedAlerts) {
        final SiemProcessor siemProcessor = new ConfiguredSiemProcessor(configuration);
        return forwardAlerts(unforwardedAlerts, syslogFeatureStatusService.withStatusNotifier(siemProcessor));
    }

    /**
     * Forwards the alerts using the given configuration instead of the current one.
     */
    @NotNull
    public <T extends AlertMessage> ForwardingResult<T> accept(final UnforwardedAlerts<T> unforwardedAlerts,
                                                               final SyslogForwardingConfig forwardingConfig) {
        // Built per call and never stored, so the outlet's own configuration stays as it was.
        final CheckedSyslogConfig checkedSyslogConfig = CheckedSyslogConfigFactoryKt.createValidatedConfig(forwardingConfig);
        final SiemProcessor siemProcessor = new ConfiguredSiemProcessor(checkedSyslogConfig);
        // The raw forwarding config goes to the notifier as well, alongside the processor built
        // from its checked form.
        return forwardAlerts(unforwardedAlerts, syslogFeatureStatusService.withStatusNotifier(siemProcessor, forwardingConfig));
    }

    public <T extends AlertMessage> ForwardingResult<T> forwardAlerts(final UnforwardedAlerts<T> unforwardedAlerts,
                                                                      final SiemProcessor siemProcessor) {
        final ForwardingResult.Builder<T> builder = new ForwardingResult.Builder<>();
        try {
            // Each forwarded alert is handed to the builder, which records it as the last alert
            // and increments the count. Only IOException is caught: the same builder keeps what it
            // recorded and gets the exception as abort reason, while other exceptions propagate.
            siemProcessor.forward(unforwardedAlerts.getAlerts(),
                    (Consumer<T>) builder::lastAlertAndIncreaseCount);
        } catch (IOException e) {
            builder.abortReason(e);
        }

        return builder.build();
    }
}
