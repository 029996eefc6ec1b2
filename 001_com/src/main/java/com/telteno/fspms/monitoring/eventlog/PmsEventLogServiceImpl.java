/*
 * Stamps new events with the TimeSource time and saves them, and reads back events newer than a
 * cut-off. Every call runs in a Spring transaction, which the mandatory-propagation repository
 * relies on; reads use read-only transactions.
 */
package com.telteno.fspms.monitoring.eventlog;

import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.monitoring.eventlog.PmsEvent;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventLogService;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventType;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("pmsEventLogService")
@Transactional
public class PmsEventLogServiceImpl implements PmsEventLogService {
    /**
     * A cut-off of 0 makes find(long) return every event with a timestamp above zero.
     */
    private static final long ALL_EVENTS_PERIOD = 0;

    private final PmsEventLogRepository repository;
    private final TimeSource timeSource;

    public PmsEventLogServiceImpl(PmsEventLogRepository repository, TimeSource timeSource) {
        this.repository = repository;
        this.timeSource = timeSource;
    }

    @Override
    public PmsEvent saveEvent(PmsEventType eventType, Map<String, String> attributes) {
        PmsEvent event = new PmsEvent(eventType, timeSource.getTime(), attributes);
        return repository.save(event);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PmsEvent> getLatestEvents(long period) {
        // For example, a period of 3 600 000 at time T returns events stamped after T - 3 600 000,
        // newest first.
        return repository.find(timeSource.getTime() - period);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PmsEvent> getAllEvents() {
        return repository.find(ALL_EVENTS_PERIOD);
    }
}
