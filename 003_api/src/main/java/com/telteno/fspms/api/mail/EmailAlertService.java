/*
 * Narrows AlertService to EmailAlertingConfig, so email alerting has its own Monitored service
 * type.
 */
package com.telteno.fspms.api.mail;

import com.telteno.common.monitoring.Monitored;
import com.telteno.fspms.api.AlertService;

@Monitored
public interface EmailAlertService extends AlertService<EmailAlertingConfig> {
}
