/*
 * Spring application event carrying a domain id and its new email forwarding config, with a
 * caller-supplied source.
 */
package com.telteno.fspms.service.alerting

import com.telteno.fspms.api.alerts.EmailForwardingConfig
import java.io.Serializable
import org.springframework.context.ApplicationEvent

class EmailConfigChangedEvent(source: Any, val domainId: Long, val config: EmailForwardingConfig) : ApplicationEvent(source), Serializable
