/*
 * Gathers the email and syslog settings for one domain, whose id is fixed at construction. Each
 * processRow call parses a row's JSON by its config_type and fills the matching field. result then
 * wraps both fields.
 */
package com.telteno.fspms.service.alerting

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.lang.resolveEnum
import com.telteno.fspms.api.alerts.CustomForwardingConfiguration
import com.telteno.fspms.api.alerts.EmailForwardingConfig
import com.telteno.fspms.api.alerts.ForwardingPerDomainConfig
import com.telteno.fspms.api.alerts.SyslogForwardingConfig
import com.telteno.fspms.service.alerting.DomainAlertForwarding.Type.EMAIL
import com.telteno.fspms.service.alerting.DomainAlertForwarding.Type.SYSLOG
import java.sql.ResultSet
import org.springframework.jdbc.core.RowCallbackHandler

class SingleResultRowCallback(private val domainId: Long) : RowCallbackHandler {
    private var emailConfig: EmailForwardingConfig? = null
    private var syslogConfig: SyslogForwardingConfig? = null

    override fun processRow(rs: ResultSet) {
        val type = rs.getString("config_type").resolveEnum<DomainAlertForwarding.Type>()
        val config = JsonUtils.fromJson(rs.getString("configuration"), type.configClass) as ForwardingPerDomainConfig

        // The row's own domain column is never read, and a later row of the same type replaces an
        // earlier one.
        when (type) {
            EMAIL -> emailConfig = config as EmailForwardingConfig
            SYSLOG -> syslogConfig = config as SyslogForwardingConfig
        }
    }

    /**
     * With no rows both configs stay null, yet a configuration object is still returned.
     */
    internal val result get() = CustomForwardingConfiguration(domainId, emailConfig, syslogConfig)
}
