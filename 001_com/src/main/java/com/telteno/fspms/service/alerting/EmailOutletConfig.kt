/*
 * Serializable value pairing a domain id with its email forwarding config.
 */
package com.telteno.fspms.service.alerting

import com.telteno.fspms.api.alerts.EmailForwardingConfig
import java.io.Serializable

data class EmailOutletConfig(val domainId: Long, val config: EmailForwardingConfig) : Serializable
