/*
 * Forwards pending host alerts to a syslog outlet: once with the global setup and once for each
 * enabled per-domain config. It keeps one report for each run that found alerts. Both paths pass
 * forwardAndReport four closures: one fetches the next batch after a stored last-forwarded id, one
 * hands the batch to the outlet, one builds the report and one stores the new id. Each fetch
 * rereads the stored id, so storing it after every batch is what moves the loop on to the next
 * batch. Global progress and each domain's progress are kept under separate ids in
 * UnforwardedAlertsSettings.
 */
package com.telteno.fspms.service.alerting

import com.telteno.fspms.alert.HostAlert
import com.telteno.fspms.service.alerting.UnforwardedAlertsType.SYSLOG
import com.telteno.fspms.service.syslog.SyslogAlertOutlet
import org.springframework.stereotype.Component

@Component
open class SyslogAlertForwarder(
        override val unforwardedAlertsStorage: UnforwardedAlertsStorage,
        override val unforwardedAlertsSettings: UnforwardedAlertsSettings,
        override val customForwardingConfigHolder: CustomForwardingConfigHolder,
        private val alertOutlet: SyslogAlertOutlet
) : AbstractAlertForwarder(
        unforwardedAlertsStorage,
        unforwardedAlertsSettings,
        customForwardingConfigHolder,
        alertOutlet,
        UnforwardedAlertsType.SYSLOG
) {

    /**
     * A disabled outlet skips only the global run; enabled custom configs still run. For example,
     * with the outlet disabled and two enabled domains of which only one has pending alerts, the
     * result holds exactly one report.
     */
    open fun forwardAllConfigurations(): List<AlertForwarderReport> =
            mutableListOf<AlertForwarderReport>().apply {
                if (alertOutlet.isEnabled) {
                    val globalReport = forwardWithGlobalConfig()
                    if (globalReport != EmptyForwarderReport) {
                        add(globalReport)
                    }
                }
                customForwardingConfigHolder.getSyslogConfigs().filter { (_, config) -> config.enabled }.forEach {
                    val customReport = forwardWithCustomConfig(it)
                    if (customReport != EmptyForwarderReport) {
                        add(customReport)
                    }
                }
            }

    private fun forwardWithGlobalConfig(): AlertForwarderReport {
        // This is a closure rather than a fetched value, so each call rereads the global id and
        // sees the update made after the previous batch.
        val getNextUnforwardedAlerts = {
            unforwardedAlertsStorage.getUnforwardedAlerts(
                    unforwardedAlertsSettings.getGlobalLastForwardedId(SYSLOG),
                    DEFAULT_SYSLOG_BATCH_SIZE,
                    DEFAULT_SYSLOG_SEVERITY
            )
        }
        return forwardAndReport(
                getNextUnforwardedAlerts,
                { alerts -> alertOutlet.accept(alerts) },
                { AlertForwarderReport() },
                { unforwardedAlertsSettings.setGlobalLastForwardedId(SYSLOG, it) }
        )
    }

    private fun forwardWithCustomConfig(outletConfig: SyslogOutletConfig): AlertForwarderReport {
        val domainId = outletConfig.domainId
        // The fetch is scoped to this domain and reads this domain's own last-forwarded id each
        // time it is called.
        val getNextUnforwardedAlerts = {
            unforwardedAlertsStorage.getUnforwardedAlerts(
                    domainId,
                    unforwardedAlertsSettings.getCustomLastForwardedId(SYSLOG, domainId),
                    DEFAULT_SYSLOG_BATCH_SIZE,
                    DEFAULT_SYSLOG_SEVERITY
            )
        }
        return forwardAndReport(
                getNextUnforwardedAlerts,
                { alerts -> alertOutlet.accept(alerts, outletConfig.config) },
                { AlertForwarderReport(domainId) },
                { unforwardedAlertsSettings.setCustomLastForwardedId(SYSLOG, domainId, it) }
        )
    }

    private fun forwardAndReport(
            getNextUnforwardedAlerts: () -> UnforwardedAlerts<HostAlert>,
            forwardAlerts: (UnforwardedAlerts<HostAlert>) -> ForwardingResult<HostAlert>,
            createReport: () -> AlertForwarderReport,
            updateLastForwardedAlert: (Long) -> Unit
    ): AlertForwarderReport {
        var unforwardedAlerts = getNextUnforwardedAlerts()
        if (unforwardedAlerts.isEmpty()) {
            // Nothing is pending, so no report is built and the shared empty marker is returned
            // for the caller to drop.
            return EmptyForwarderReport
        }
        var report = createReport()

        // Forward batches until none remain or the outlet reports an abort
        do {
            val forwardingResult = forwardAlerts(unforwardedAlerts)
            report.update(forwardingResult)
            // The stored id moves only when the result names a last alert.
            forwardingResult.lastAlert?.let { updateLastForwardedAlert(it.id) }
            unforwardedAlerts = getNextUnforwardedAlerts()
        } while (unforwardedAlerts.isNotEmpty() && !forwardingResult.abortReason.isPresent)
        return report
    }
}
