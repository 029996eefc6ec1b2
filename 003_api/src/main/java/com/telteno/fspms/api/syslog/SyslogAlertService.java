/*
 * Declares a monitored alert service whose configuration type is the syslog forwarding
 * configuration.
 */
package com.telteno.fspms.api.syslog;

import com.telteno.common.monitoring.Monitored;
import com.telteno.fspms.api.AlertService;
import com.telteno.fspms.api.alerts.SyslogForwardingConfig;

@Monitored
public interface SyslogAlertService extends AlertService<SyslogForwardingConfig> { }
