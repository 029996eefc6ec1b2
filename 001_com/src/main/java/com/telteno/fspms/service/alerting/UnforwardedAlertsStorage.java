/*
 * Reads host alerts not yet forwarded, in batches after a last forwarded position, filtered by a
 * minimum severity and optionally scoped to one domain.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.fspms.alert.HostAlert;
import com.telteno.fspms.api.hostmessage.Severity;

public interface UnforwardedAlertsStorage {

    UnforwardedAlerts<HostAlert> getUnforwardedAlerts(
            long lastForwarded,
            int batchSize,
            Severity minimumReportedSeverity);

    UnforwardedAlerts<HostAlert> getUnforwardedAlerts(
            long domainId,
            long lastForwarded,
            int batchSize,
            Severity minimumReportedSeverity);

    long getLastAlertId();
}
