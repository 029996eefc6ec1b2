package com.telteno.fspms.api.hostmessage;

import java.io.OutputStream;
import java.util.Map;

import org.springframework.security.access.annotation.Secured;

/**
 * Provides access to domain/host related messages(alerts, virus reports and so on) as well as ability to perform
 * operations on them.
 */
public interface HostMessages {

    /**
     * Sentinel -1 meaning all host messages rather than a specific id.
     */
    long ALL_HOST_MESSAGES = -1L;

    /**
     * Set whether or not the specified alerts were marked as acknowledged by {@code PMS Administrator} and updates their
     * status
     *
     * @param ack Whether operation should acknowledge ({@code true}) or deacknowledge ({@code false})
     * @param alertIds IDs of the alerts to set or unset acknowledged state for
     */
    @Secured("ROLE_ADMIN")
    void ackAlerts(boolean ack, final long... alertIds);

    /**
     * Set whether or not the specified scanning reports were marked as acknowledged by {@code PMS Administrator} and
     * updates their status
     *
     * @param ack Whether operation should acknowledge ({@code true}) or deacknowledge ({@code false})
     * @param reportIds IDs of the reports to set or unset acknowledged state for
     */
    @Secured("ROLE_ADMIN")
    void ackScanningReports(boolean ack, final long... reportIds);

    /**
     * Delete specified alerts
     *
     * @param alertIds IDs of the alerts to delete
     */
    @Secured("ROLE_ADMIN")
    void deleteAlerts(final long... alertIds);

    /**
     * Delete specified scanning reports
     *
     * @param reportIds IDs of the reports to delete
     */
    @Secured("ROLE_ADMIN")
    void deleteScanningReports(final long... reportIds);

    /**
     * Get the list of alerts, filtered by specified domain id.
     *
     * @param newerThen FILTER PARAMETER: The generation alerts time must be newer than specified value
     * @param out Target stream where alerts stored into
     * @param domainIds FILTER PARAMETER: Domain ids for which alerts retrieved
     */
    void getAlerts(final long newerThen, OutputStream out, final long... domainIds);

    /**
     * Get the list of scanning reports, filtered by specified domain id.
     *
     * @param newerThen FILTER PARAMETER: The generation scanning reports time must be newer than specified value
     * @param out Target stream where alerts stored into
     * @param domainIds FILTER PARAMETER: Domain ids for which scanning reports retrieved
     */
    void getScanningReports(final long newerThen, OutputStream out, final long... domainIds);

    /**
     * Get scanning report by its ID.
     * 
     * @param reportId report ID
     * @return corresponding scanning report or {@code null} if no report with such ID exists
     */
    ScanningReport getScanningReport(final long reportId);

    /**
     * Get the alert counts per severity, filtered by the specified domain ids.
     *
     * @param ack FILTER PARAMETER: Acknowledged state of the counted alerts
     * @param lastReceivedAlertTime FILTER PARAMETER: Time of the last received alert
     * @param domainIds FILTER PARAMETER: Domain ids for which alerts counted
     * @see Severity
     */
    Map<Severity, Long> getAlertCountBySeverities(final boolean ack, final long lastReceivedAlertTime, final long... domainIds);

}
