/*
 * Declares reading total traffic statistics and host interface status. Every method carries
 * @AdminIsRoot. Resetting the statistics also requires ROLE_ADMIN through Spring Security's
 * @Secured.
 */
package com.telteno.fspms.api.monitoring;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;

import org.springframework.security.access.annotation.Secured;

@Monitored
public interface NetworkMetricsService {

  @AdminIsRoot
  TotalTrafficStatistics getTotalTrafficStatistics();

  @Secured("ROLE_ADMIN")
  @AdminIsRoot
  void resetTotalTrafficStatistics();

  @AdminIsRoot
  HostInterfaceStatus getHostInterfaceStatus();
}
