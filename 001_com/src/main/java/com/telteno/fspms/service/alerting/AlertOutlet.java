/*
 * Holds a swappable alerting configuration for an outlet that forwards batches of unforwarded
 * alerts through accept; a subclass supplies the starting configuration.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.fspms.alert.AlertMessage;
import com.telteno.fspms.api.alerts.AlertingConfig;

public abstract class AlertOutlet<C extends AlertingConfig> implements Configurable<C> {

    protected volatile C configuration;
    private Runnable featureEnabledListener;

    protected abstract C createEmptyConfiguration();

    public AlertOutlet() {
        this.configuration = createEmptyConfiguration();
    }

    public boolean isEnabled() {
        return this.configuration.alertingEnabled();
    }

    public void setFeatureEnabledListener(Runnable featureEnabledListener) {
        this.featureEnabledListener = featureEnabledListener;
    }

    @Override
    public void configure(C newConfig, boolean initial) {
        // Runs before the new config is stored, so the listener still sees isEnabled as false; the
        // listener must be set before the first non-initial call that turns alerting on.
        if (!initial && !isEnabled() && newConfig.alertingEnabled()) {
            this.featureEnabledListener.run();
        }
        this.configuration = newConfig;
    }

    public abstract <T extends AlertMessage> ForwardingResult<T> accept(UnforwardedAlerts<T> unfwd);

}
