/*
 * Tracks system CPU load and pushes it out once a second. On creation it registers a Micrometer
 * gauge that reads the load from the operating-system MXBean and asks the in-memory time-series
 * storage to keep that gauge's measurements. getLastCpuLoad reads the stored points back, newest
 * first, and sendCpuLoad sends the newest value as a CPU-load event.
 */
package com.telteno.fspms.monitoring

import com.telteno.fspms.api.monitoring.CpuLoadService
import com.telteno.fspms.api.notification.MessageTypes
import com.telteno.fspms.monitoring.storage.InMemoryTimeSeriesStorage
import com.telteno.fspms.notification.EventSender
import com.sun.management.OperatingSystemMXBean
import io.micrometer.core.instrument.Metrics
import io.micrometer.core.instrument.Statistic
import java.lang.management.ManagementFactory
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service

@Service("cpuLoadService")
class CpuLoad(
    private val timeSeriesStorage: InMemoryTimeSeriesStorage,
    private val eventSender: EventSender
) : CpuLoadService {

    init {
        val operatingSystemBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
        // The com.sun.management bean reports systemCpuLoad as a fraction from 0.0 to 1.0, or a
        // negative value if it is unavailable.
        Metrics.gauge(SYSTEM_CPU_LOAD_GAUGE, operatingSystemBean) { input -> input.systemCpuLoad }
        timeSeriesStorage.keepMeasurements(SYSTEM_CPU_LOAD_GAUGE)
    }

    /**
     * Points are sorted newest first and flattened, and only the VALUE statistic is kept. The list
     * length therefore depends on the measurements each point holds, not just on atLeastPoints.
     */
    override fun getLastCpuLoad(atLeastPoints: Int) =
            timeSeriesStorage.search(SYSTEM_CPU_LOAD_GAUGE).last(atLeastPoints)
                    .sortedByDescending { it.timestamp }
                    .flatMap { it.measurements }
                    .filter { it.statistic == Statistic.VALUE }
                    .map { it.value }

    @Scheduled(fixedRate = 1000)
    fun sendCpuLoad() {
        val cpuLoad = getLastCpuLoad(1)
        // An empty history is sent as 0.0, so receivers cannot tell "no data yet" apart from an
        // idle CPU.
        eventSender.sendNow(MessageTypes.CPU_LOAD_MESSAGE, if (cpuLoad.isNotEmpty()) cpuLoad[0] else 0.0)
    }

    companion object {
        private const val SYSTEM_CPU_LOAD_GAUGE = "system.cpu.load"
    }
}
