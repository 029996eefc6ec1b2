/*
 * Receives replacement alerting configurations; initial flags a setup-time configuration rather
 * than a later change.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.fspms.api.alerts.AlertingConfig;

public interface Configurable<C extends AlertingConfig> {

    void configure(C newConfig, boolean initial);

}
