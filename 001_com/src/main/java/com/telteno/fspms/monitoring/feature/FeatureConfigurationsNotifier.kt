/*
 * Listens for application events that disable global or per-domain email and syslog forwarding
 * configs, and saves a DISABLED feature event for each. Global events use the global attribute
 * map. Per-domain events carry a domain id, which is resolved to the domain name so the event is
 * tagged with both. The overloads share names and are told apart by their event parameter type.
 */
package com.telteno.fspms.monitoring.feature

import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.feature.GLOBAL_CONFIG_ATTRIBUTE
import com.telteno.fspms.api.feature.getCustomConfigAttributes
import com.telteno.fspms.api.monitoring.feature.FeatureEventType
import com.telteno.fspms.api.monitoring.feature.FeatureStatusService
import com.telteno.fspms.api.monitoring.feature.FeatureType
import com.telteno.fspms.service.alerting.EmailConfigDisabledEvent
import com.telteno.fspms.service.alerting.GlobalEmailConfigDisabledEvent
import com.telteno.fspms.service.alerting.GlobalSyslogConfigDisabledEvent
import com.telteno.fspms.service.alerting.SyslogConfigDisabledEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service

@Service
class FeatureConfigurationsNotifier(private val domainTree: DomainTree, private val featureStatusService: FeatureStatusService) {

    @EventListener
    fun globalConfigDisabled(event: GlobalEmailConfigDisabledEvent) {
        featureStatusService.saveEvent(FeatureType.EMAIL, FeatureEventType.DISABLED, GLOBAL_CONFIG_ATTRIBUTE)
    }

    @EventListener
    fun globalConfigDisabled(event: GlobalSyslogConfigDisabledEvent) {
        featureStatusService.saveEvent(FeatureType.SYSLOG, FeatureEventType.DISABLED, GLOBAL_CONFIG_ATTRIBUTE)
    }

    @EventListener
    fun customConfigDisabled(event: EmailConfigDisabledEvent) {
        featureStatusService.saveEvent(FeatureType.EMAIL, FeatureEventType.DISABLED, getConfigAttributes(event.domainId))
    }

    @EventListener
    fun customConfigDisabled(event: SyslogConfigDisabledEvent) {
        featureStatusService.saveEvent(FeatureType.SYSLOG, FeatureEventType.DISABLED, getConfigAttributes(event.domainId))
    }

    /**
     * Looks up the domain name for the id and builds the per-domain attribute map used by both
     * custom-config handlers.
     */
    private fun getConfigAttributes(domainId: Long): Map<String, String> {
        val domainName = domainTree.getDomainName(domainId)
        return getCustomConfigAttributes(domainId, domainName)
    }

}
