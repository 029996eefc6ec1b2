/*
 * Holds one domain's forwarding settings as a JSON string, tagged with a one-letter type code. The
 * nested enum maps each code to the config class that the JSON represents.
 */
package com.telteno.fspms.service.alerting

import com.telteno.common.lang.Entity
import com.telteno.fspms.api.alerts.EmailForwardingConfig
import com.telteno.fspms.api.alerts.ForwardingPerDomainConfig
import com.telteno.fspms.api.alerts.SyslogForwardingConfig
import java.io.Serializable

data class DomainAlertForwarding(val domainId: Long, val configType: String, val configuration: String) : Serializable {
    enum class Type(override val id: String, val configClass: Class<out ForwardingPerDomainConfig>) : Entity<String> {
        EMAIL("E", EmailForwardingConfig::class.java),
        SYSLOG("S", SyslogForwardingConfig::class.java);
        val type: String get() = id
    }
}
