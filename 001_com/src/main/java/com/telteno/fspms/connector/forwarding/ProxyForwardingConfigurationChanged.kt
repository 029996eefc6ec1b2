/*
 * Event carrying the forwarding configuration to apply, published by
 * ProxyForwardingConfigurationService.
 */
package com.telteno.fspms.connector.forwarding

import com.telteno.fspms.api.alerts.SyslogForwardingConfig

data class ProxyForwardingConfigurationChanged(
    val config: SyslogForwardingConfig
)
