/*
 * Wraps a SiemProcessor so that each forward call records a SYSLOG feature status event. SUCCESS
 * is recorded after the delegate returns, and SYSLOG_ERROR when it throws an IOException, which is
 * then rethrown. The global variant tags events with GLOBAL_CONFIG_ATTRIBUTE. The custom variant
 * builds attributes from the domain that owns the config, resolved through the forwarding config
 * holder and the domain tree.
 */
package com.telteno.fspms.monitoring.feature

import com.telteno.fspms.alert.AlertMessage
import com.telteno.fspms.api.alerts.SyslogForwardingConfig
import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.feature.GLOBAL_CONFIG_ATTRIBUTE
import com.telteno.fspms.api.feature.getCustomConfigAttributes
import com.telteno.fspms.api.monitoring.feature.FeatureEventType.SUCCESS
import com.telteno.fspms.api.monitoring.feature.FeatureEventType.SYSLOG_ERROR
import com.telteno.fspms.api.monitoring.feature.FeatureStatusService
import com.telteno.fspms.api.monitoring.feature.FeatureType.SYSLOG
import com.telteno.fspms.service.alerting.CustomForwardingConfigHolder
import com.telteno.fspms.service.syslog.SiemProcessor
import org.springframework.stereotype.Service
import java.io.IOException

@Service
class SyslogFeatureStatusService(internal val featureStatusService: FeatureStatusService,
                                 private val customForwardingConfigHolder: CustomForwardingConfigHolder,
                                 private val domainTree: DomainTree) {

    fun withStatusNotifier(delegate: SiemProcessor): SiemProcessor {
        return withStatusNotifier(delegate, GLOBAL_CONFIG_ATTRIBUTE)
    }

    /**
     * The domain id and name are looked up once, when the wrapper is built, so every later forward
     * call reuses these attributes.
     */
    fun withStatusNotifier(delegate: SiemProcessor, customConfig: SyslogForwardingConfig): SiemProcessor {
        return withStatusNotifier(delegate, customConfig.toAttributesMap())
    }

    private fun withStatusNotifier(delegate: SiemProcessor, attributesMap: Map<String, String>): SiemProcessor {
        return object : SiemProcessor {
            /**
             * The saved status depends only on whether delegate.forward throws. Per-alert errors
             * passed to the callback do not change it, and exceptions other than IOException
             * escape without saving any event.
             */
            override fun <T : AlertMessage> forward(alerts: List<T>, callback: (alert: T, errorMessage: String) -> Unit) {
                try {
                    delegate.forward(alerts, callback)

                    featureStatusService.saveEvent(SYSLOG, SUCCESS, attributesMap)
                } catch (e: IOException) {
                    featureStatusService.saveEvent(SYSLOG, SYSLOG_ERROR, attributesMap)
                    // Rethrowing keeps the failure visible to the caller after the error status
                    // has been recorded.
                    throw e
                }
            }
        }
    }

    private fun SyslogForwardingConfig.toAttributesMap(): Map<String, String> {
        val domainId = customForwardingConfigHolder.getDomainId(this)
        val domainName = domainTree.getDomainName(domainId)

        return getCustomConfigAttributes(domainId, domainName)
    }
}
