/*
 * Service facade that reports lifetime traffic totals from two persistent counters, which
 * ServerTrafficMonitor increments. It also resets those counters and passes on the host interface
 * status held by HostInterfaceMonitor.
 */
package com.telteno.fspms.monitoring;

import com.telteno.fspms.api.monitoring.HostInterfaceStatus;
import com.telteno.fspms.api.monitoring.NetworkMetricsService;
import com.telteno.fspms.api.monitoring.TotalTrafficStatistics;
import com.telteno.fspms.service.counter.Counter;
import com.telteno.fspms.service.counter.CounterRepository;
import com.telteno.fspms.service.counter.CounterState;

import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("networkMetricsService")
@Transactional
public class NetworkMetrics implements NetworkMetricsService {

    private final CounterRepository counterRepository;
    private final HostInterfaceMonitor hostInterfaceMonitor;

    public NetworkMetrics(CounterRepository counterRepository, HostInterfaceMonitor hostInterfaceMonitor) {
        this.counterRepository = counterRepository;
        this.hostInterfaceMonitor = hostInterfaceMonitor;
    }

    @Transactional(readOnly = true)
    public TotalTrafficStatistics getTotalTrafficStatistics() {
        // Both counters must be present in the returned map, since each entry is dereferenced
        // without a check.
        Map<Counter, CounterState> counters = counterRepository.getCounterStates(Counter.TOTAL_BYTES_DOWNLOADED_FROM_INTERNET, Counter.TOTAL_BYTES_SERVED_TO_CLIENTS);
        return new TotalTrafficStatistics(
                counters.get(Counter.TOTAL_BYTES_DOWNLOADED_FROM_INTERNET).getValue(),
                counters.get(Counter.TOTAL_BYTES_SERVED_TO_CLIENTS).getValue(),
                counters.get(Counter.TOTAL_BYTES_DOWNLOADED_FROM_INTERNET).getResetTime());
    }

    @Override
    public void resetTotalTrafficStatistics() {
        counterRepository.resetCounters(Counter.TOTAL_BYTES_DOWNLOADED_FROM_INTERNET, Counter.TOTAL_BYTES_SERVED_TO_CLIENTS);
    }

    @Override
    public HostInterfaceStatus getHostInterfaceStatus() {
        return hostInterfaceMonitor.getStatus();
    }
}
