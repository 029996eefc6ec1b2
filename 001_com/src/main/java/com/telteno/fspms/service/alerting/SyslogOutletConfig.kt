/*
 * A serializable pairing of a domain id with that domain's syslog forwarding config.
 */
package com.telteno.fspms.service.alerting

import com.telteno.fspms.api.alerts.SyslogForwardingConfig

import java.io.Serializable

data class SyslogOutletConfig(val domainId: Long, val config: SyslogForwardingConfig) : Serializable
