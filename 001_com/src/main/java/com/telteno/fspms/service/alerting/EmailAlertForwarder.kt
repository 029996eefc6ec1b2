/*
 * Sends batches of unforwarded host alerts by email, once with the global outlet configuration and
 * once for each enabled domain-specific email config. It returns one report for each run that had
 * alerts to send. Every run reads the newest stored alert id, fetches alerts past that run's
 * last-forwarded id, hands them to the outlet and moves that run's marker. The global marker and
 * the per-domain markers are kept apart in UnforwardedAlertsSettings, so each destination advances
 * on its own. Both paths share forwardAndReport and differ only in the lambdas they pass in.
 */
package com.telteno.fspms.service.alerting

import com.telteno.fspms.alert.HostAlert
import com.telteno.fspms.service.alerting.UnforwardedAlertsType.EMAIL
import com.telteno.fspms.service.mail.EmailAlertOutlet
import org.springframework.stereotype.Component

@Component
open class EmailAlertForwarder(
    override val unforwardedAlertsStorage: UnforwardedAlertsStorage,
    override val unforwardedAlertsSettings: UnforwardedAlertsSettings,
    override val customForwardingConfigHolder: CustomForwardingConfigHolder,
    private val alertOutlet: EmailAlertOutlet
) : AbstractAlertForwarder(
    unforwardedAlertsStorage,
    unforwardedAlertsSettings,
    customForwardingConfigHolder,
    alertOutlet,
    EMAIL
) {
    open fun forwardNextBatch(): List<AlertForwarderReport> {
        val reports = mutableListOf<AlertForwarderReport>()
        // The global run needs the outlet enabled and an alerting mode that serves host alerts.
        // The per-domain runs below do not depend on either check.
        if (alertOutlet.isEnabled) {
            if (alertOutlet.configuration.alertingMode.servesHostAlerts) {
                forwardWithGlobalConfig().let {
                    if (it != EmptyForwarderReport) reports.add(it)
                }
            }
        }
        // Disabled domain configs are skipped, as are configs whose mode does not serve host
        // alerts. Runs that had nothing to send are dropped from the result.
        customForwardingConfigHolder.getEmailConfigs().filter { it.config.enabled }
            .filter { it.config.alertingMode.servesHostAlerts }
            .map { forwardWithCustomConfig(it) }
            .filter { it != EmptyForwarderReport }
            .let {
                reports.addAll(it)
            }
        return reports
    }

    private fun forwardWithGlobalConfig(): AlertForwarderReport {
        val newestAlertId = unforwardedAlertsStorage.lastAlertId
        val unforwardedAlerts = unforwardedAlertsStorage.getUnforwardedAlerts(
            unforwardedAlertsSettings.getGlobalLastForwardedId(EMAIL),
            unforwardedAlertsSettings.emailBatchSize,
            unforwardedAlertsSettings.emailSeverity
        )
        return forwardAndReport(
            unforwardedAlerts,
            newestAlertId,
            alertOutlet::accept,
            { AlertForwarderReport() },
            { unforwardedAlertsSettings.setGlobalLastForwardedId(EMAIL, it) }
        )
    }

    private fun forwardWithCustomConfig(outletConfig: EmailOutletConfig): AlertForwarderReport {
        val domainId = outletConfig.domainId
        val forwardingConfig = outletConfig.config

        val newestAlertId = unforwardedAlertsStorage.lastAlertId
        // Unlike the global fetch, this one passes the domain id and uses the domain config's own
        // batch size and severity instead of the global email settings.
        val unforwardedAlerts = unforwardedAlertsStorage.getUnforwardedAlerts(
            domainId,
            unforwardedAlertsSettings.getCustomLastForwardedId(EMAIL, domainId),
            forwardingConfig.batchSize, forwardingConfig.severity
        )

        return forwardAndReport(
            unforwardedAlerts,
            newestAlertId,
            { alerts -> alertOutlet.accept(alerts, outletConfig.config) },
            { AlertForwarderReport(domainId) },
            { lastId -> unforwardedAlertsSettings.setCustomLastForwardedId(EMAIL, domainId, lastId) }
        )
    }

    private fun forwardAndReport(
        unforwardedAlerts: UnforwardedAlerts<HostAlert>,
        newestAlertId: Long,
        forwardAlerts: (UnforwardedAlerts<HostAlert>) -> ForwardingResult<HostAlert>,
        createReport: () -> AlertForwarderReport,
        updateLastForwardedAlert: (Long) -> Unit
    ): AlertForwarderReport {
        // An empty batch leaves the marker where it is and returns the shared sentinel, which
        // forwardNextBatch filters out.
        if (unforwardedAlerts.isEmpty()) return EmptyForwarderReport

        val report = createReport()
        val forwardingResult = forwardAlerts(unforwardedAlerts)
        report.update(forwardingResult)

        // An aborted run resumes after the last alert that got through; otherwise everything up to the newest alert is done
        forwardingResult.lastAlert?.let { lastSuccessfulAlert ->
            if (forwardingResult.aborted()) {
                // Example: the newest id is 120 and alerts 101 to 110 are sent. A full run moves
                // the marker to 120, while a run aborted after 105 moves it to 105. If lastAlert
                // is null, neither branch runs and the marker stays put, so the same alerts are
                // fetched again on the next run.
                updateLastForwardedAlert(lastSuccessfulAlert.id)
            } else {
                // Jumps to the storage-wide newest id, read before the batch, rather than the
                // batch's last alert, so alerts filtered out by severity are skipped for good and
                // alerts stored meanwhile wait for the next run.
                updateLastForwardedAlert(newestAlertId)
            }
        }

        return report
    }
}
