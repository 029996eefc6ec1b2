/*
 * Writes an unmanaged-hosts-discovered event to the event log whenever the stored unmanaged host
 * count has risen since the previous check.
 */
package com.telteno.fspms.monitoring.eventlog

import com.telteno.fspms.api.adrules.UnmanagedHostsReadOnlyStorage
import com.telteno.fspms.api.monitoring.eventlog.PmsEventLogService
import com.telteno.fspms.api.monitoring.eventlog.PmsEventType
import java.util.concurrent.atomic.AtomicInteger
import org.springframework.stereotype.Service

@Service
class PmsEventLogUnmanagedHosts(
    private val eventLogService: PmsEventLogService,
    private val storage: UnmanagedHostsReadOnlyStorage
) {

    private val lastCount = AtomicInteger(storage.getUnmanagedHostsCount())

    fun countChanged() {
        val count = storage.getUnmanagedHostsCount()
        // getAndSet swaps in the new count and returns the old one in one atomic step, so going
        // from 3 to 5 logs count 5, while a drop logs nothing.
        if (lastCount.getAndSet(count) < count) {
            eventLogService.saveEvent(PmsEventType.UNMANAGED_HOSTS_DISCOVERED, mapOf("count" to count.toString()))
        }
    }
}
