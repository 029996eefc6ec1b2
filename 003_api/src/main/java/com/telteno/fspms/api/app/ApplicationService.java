/*
 * Declares application lookups, each scoped by a domain id parameter marked UserOwnsDomains, under
 * Monitored.
 */
package com.telteno.fspms.api.app;

import com.telteno.common.monitoring.Monitored;
import com.telteno.fspms.api.security.UserOwnsDomains;

import java.io.OutputStream;
import java.util.List;

@Monitored
public interface ApplicationService {
  void getUnknownApplications(@UserOwnsDomains long domainId, OutputStream out);

  List<Long> getDomainsForApplication(long applicationId, @UserOwnsDomains long adminOnDomainId);
}
