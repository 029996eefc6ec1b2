/*
 * Keeps one status holder per feature type and runs each read and update while locked on that
 * holder, so each feature has its own lock.
 */
package com.telteno.fspms.monitoring.feature

import com.telteno.fspms.api.monitoring.feature.FeatureEvent
import com.telteno.fspms.api.monitoring.feature.FeatureType
import com.telteno.fspms.test.ResetDbEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service

@Service
class FeatureStatusHolderStorage {

    /**
     * Holders are built for every FeatureType at construction; a type without a branch throws
     * here, so adding an enum value without a holder fails startup.
     */
    private val holders: Map<FeatureType, FeatureStatusHolder> = FeatureType.values().associateWith {
        when (it) {
            FeatureType.SCHEDULED_REPORTING, FeatureType.PROXY -> DefaultFeatureStatusHolder()
            FeatureType.EMAIL, FeatureType.SYSLOG -> ForwardingBasedStatusHolder()
            FeatureType.ACTIVE_DIRECTORY -> ActiveDirectoryStatusHolder()
            else -> throw IllegalArgumentException("$it is not supported yet")
        }
    }

    fun isHealthy(featureType: FeatureType): Boolean {
        val statusHolder = requireNotNull(holders[featureType])
        return synchronized(statusHolder) { statusHolder.isHealthy() }
    }

    /**
     * Collects per-domain statuses only from forwarding-based holders, that is EMAIL and SYSLOG,
     * reading each one under its holder's lock.
     */
    fun getForwardingStatusesByDomain(): Map<FeatureType, Map<Long, Boolean>> =
        holders.filterValues { it is ForwardingBasedStatusHolder }
            .mapValues {
                synchronized(it.value) {
                    (it.value as ForwardingBasedStatusHolder).getStatusesByDomainId()
                }
            }

    fun update(featureEvent: FeatureEvent): Boolean {
        val featureType = featureEvent.featureType
        val statusHolder = requireNotNull(holders[featureType])
        return synchronized(statusHolder) { statusHolder.update(featureEvent) }
    }

    /**
     * A database reset event clears every holder back to its empty state.
     */
    @EventListener(ResetDbEvent::class)
    fun cleanUp() {
        holders.values.forEach {
            it.cleanUp()
        }
    }

}
