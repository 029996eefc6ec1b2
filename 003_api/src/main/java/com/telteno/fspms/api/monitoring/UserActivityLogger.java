package com.telteno.fspms.api.monitoring;

import com.telteno.common.monitoring.Monitored;

/**
 * Call once per admin login.
 */
@Monitored
public interface UserActivityLogger {

  /**
   * Admin has just logged into PMS.
   */
  void adminStartedConsole();
}
