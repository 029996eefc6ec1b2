/*
 * Reads and writes the single syslog forwarding configuration.
 */
package com.telteno.fspms.service.syslog;

import com.telteno.fspms.api.alerts.SyslogForwardingConfig;

public interface SyslogConfigStorage {
    SyslogForwardingConfig load();

    void save(SyslogForwardingConfig config);
}
