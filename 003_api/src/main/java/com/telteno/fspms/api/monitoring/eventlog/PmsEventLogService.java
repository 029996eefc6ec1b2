/*
 * Declares saving typed events with optional extra attributes, and reading either all events or
 * the latest ones within a time range.
 */
package com.telteno.fspms.api.monitoring.eventlog;

import com.telteno.common.monitoring.Monitored;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@Monitored
public interface PmsEventLogService {

  /**
   * One day, equal to 86,400,000 ms.
   */
  long LAST_24_HOURS = Duration.ofDays(1).toMillis();

  /**
   * Delegates with null extra attributes.
   */
  default PmsEvent saveEvent(PmsEventType eventType) {
    return saveEvent(eventType, null);
  }

  PmsEvent saveEvent(PmsEventType eventType, Map<String, String> extraAttributes);

  List<PmsEvent> getLatestEvents(long timeRange);

  List<PmsEvent> getAllEvents();
}
