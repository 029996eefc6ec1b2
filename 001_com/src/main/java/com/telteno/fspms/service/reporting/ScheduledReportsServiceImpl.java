/*
 * A Spring service that passes saving to LegacyScheduledReportsConfigurationService and immediate
 * delivery to ScheduledReportsScheduler. @Transactional is declared on the class, so both methods
 * run inside a transaction, including the report rendering and email sending of an immediate
 * delivery.
 */
package com.telteno.fspms.service.reporting;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ScheduledReportsServiceImpl implements ScheduledReportsService {
    private final LegacyScheduledReportsConfigurationService scheduledReportingConfiguration;
    private final ScheduledReportsScheduler reportsScheduler;

    public ScheduledReportsServiceImpl(LegacyScheduledReportsConfigurationService scheduledReportingConfiguration,
                                       ScheduledReportsScheduler reportsScheduler) {
        this.scheduledReportingConfiguration = scheduledReportingConfiguration;
        this.reportsScheduler = reportsScheduler;
    }

    @Override
    public Map<Integer, String[]> configureScheduledReporting(
        long domainId, List<SchedulerConfigurationWithId> configurations) {
        // Returns the map that saveConfiguration produces, unchanged.
        return scheduledReportingConfiguration.saveConfiguration(domainId, configurations);
    }

    @Override
    public void deliverScheduledReportsNow(long domainId, long configId) {
        // This goes through the same delivery path as scheduled runs, so a successful send also
        // moves the configuration's next send time.
        reportsScheduler.deliverScheduledReportsNow(domainId, configId);
    }
}
