package com.telteno.fspms.api.monitoring;

import com.telteno.common.monitoring.Monitored;

import java.util.List;

/**
 * Contract only; the number of returned values may be fewer than requested.
 */
@Monitored
public interface CpuLoadService {

  /**
   * Return up to <code>amount</code> recent measurements of CPU load
   */
  List<Double> getLastCpuLoad(int amount);
}
