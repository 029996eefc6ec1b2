/*
 * Serves unforwarded host alerts from the repository inside a read-only transaction, turning each
 * stored Alert into a HostAlert with the message factory.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.fspms.alert.HostAlert;
import com.telteno.fspms.alert.HostAlertMessageFactory;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.Alert;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
@Service
public class UnforwardedAlertsStorageImpl implements UnforwardedAlertsStorage {

    private final UnforwardedAlertsRepository unforwardedAlertsRepository;
    private final HostAlertMessageFactory messageFactory;

    public UnforwardedAlertsStorageImpl(UnforwardedAlertsRepository unforwardedAlertsRepository, HostAlertMessageFactory messageFactory) {
        this.unforwardedAlertsRepository = unforwardedAlertsRepository;
        this.messageFactory = messageFactory;
    }

    @Override
    public UnforwardedAlerts<HostAlert> getUnforwardedAlerts(
            long lastForwarded,
            int batchSize,
            Severity minimumReportedSeverity) {

        // The overload without a domain resolves the root domain id and delegates, so both
        // overloads share one query path.
        final long rootDomainId = unforwardedAlertsRepository.getRootDomainId();
        return getUnforwardedAlerts(rootDomainId, lastForwarded, batchSize, minimumReportedSeverity);
    }

    @Override
    public UnforwardedAlerts<HostAlert> getUnforwardedAlerts(long domainId, long lastForwarded, int batchSize, Severity minimumReportedSeverity) {

        // Counting first lets an empty backlog return noUnforwardedAlerts without loading any
        // rows.
        final long totalCount = unforwardedAlertsRepository.getTotalAlertsCount(domainId, lastForwarded, minimumReportedSeverity);
        if (totalCount > 0) {
            // The fetched list is limited by batchSize while totalCount covers the whole backlog:
            // with 250 pending alerts and batchSize 100, this yields 100 alerts with a total of
            // 250.
            final List<HostAlert> hostAlerts = unforwardedAlertsRepository.getAlerts(domainId, lastForwarded, minimumReportedSeverity, batchSize)
                    .stream()
                    .map(this::createHostAlert)
                    .collect(Collectors.toList());

            return UnforwardedAlertsKt.unforwardedAlerts(hostAlerts, totalCount, minimumReportedSeverity);
        }

        return UnforwardedAlertsKt.noUnforwardedAlerts();
    }

    @Override
    public long getLastAlertId() {
        return unforwardedAlertsRepository.getLastAlertId();
    }

    private HostAlert createHostAlert(Alert alert) {
        // Uses the alert's own domain id, not the domain the query was scoped to.
        return messageFactory.createHostAlert(alert, alert.getDomainId());
    }
}
