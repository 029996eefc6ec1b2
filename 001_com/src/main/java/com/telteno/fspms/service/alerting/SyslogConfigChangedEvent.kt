/*
 * A Spring application event that carries a domain id together with that domain's changed syslog
 * forwarding config.
 */
package com.telteno.fspms.service.alerting

import com.telteno.fspms.api.alerts.SyslogForwardingConfig

import java.io.Serializable

import org.springframework.context.ApplicationEvent

class SyslogConfigChangedEvent(
        source: Any,
        val domainId: Long,
        val config: SyslogForwardingConfig
) : ApplicationEvent(source), Serializable
