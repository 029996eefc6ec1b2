/*
 * Folds JDBC rows of per-domain forwarding settings into one CustomForwardingConfiguration per
 * domain. Spring calls processRow once per row. Each call parses the configuration JSON into the
 * class named by config_type and stores it in the shared map. Read results only after the query
 * has finished.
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

class MultipleDataForwardingRowCallback : RowCallbackHandler {

    private val configsByDomain = mutableMapOf<Long, CustomForwardingConfiguration>()

    override fun processRow(rs: ResultSet) {
        val domainId = rs.getLong("domain_id")
        val type = rs.getString("config_type").resolveEnum<DomainAlertForwarding.Type>()
        val config = JsonUtils.fromJson(rs.getString("configuration"), type.configClass) as ForwardingPerDomainConfig

        // Merge email and syslog rows of the same domain into one configuration
        configsByDomain.compute(domainId) { _, perDomain ->
            when (type) {
                // apply changes the existing entry and returns it, so rows (5, SYSLOG) then (5,
                // EMAIL) give one object holding both configs, and a repeated type overwrites the
                // earlier one.
                EMAIL -> perDomain?.apply {
                    emailConfig = config as EmailForwardingConfig
                } ?: CustomForwardingConfiguration(domainId, emailConfig = config as EmailForwardingConfig, syslogConfig = null)
                SYSLOG -> perDomain?.apply {
                    syslogConfig = config as SyslogForwardingConfig
                } ?: CustomForwardingConfiguration(domainId, emailConfig = null, syslogConfig = config as SyslogForwardingConfig)
            }
        }
    }

    /**
     * Lists domains in first-seen order (mutableMapOf keeps insertion order) and is empty if no
     * rows arrived.
     */
    internal val results get() = configsByDomain.values.toList()
}
