/*
 * Spring Security limits both operations to ROLE_ADMIN; the domain argument is marked
 * @UserOwnsDomains.
 */
package com.telteno.fspms.service.reporting;

import com.telteno.fspms.api.security.UserOwnsDomains;

import java.util.List;
import java.util.Map;

import org.springframework.security.access.annotation.Secured;

public interface ScheduledReportsService {
    @Secured("ROLE_ADMIN")
    Map<Integer, String[]> configureScheduledReporting(
        @UserOwnsDomains long domainId, List<SchedulerConfigurationWithId> configurations);

    @Secured("ROLE_ADMIN")
    void deliverScheduledReportsNow(@UserOwnsDomains long domainId, long configId);
}
