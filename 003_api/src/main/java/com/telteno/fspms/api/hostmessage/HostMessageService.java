/*
 * Declares operations on alerts and scanning reports: acknowledging, deleting by id or age,
 * configuring age-based cleanup, streamed listing, and counts. Id and domain parameters carry
 * ownership annotations. Changing calls require ROLE_ADMIN through Spring Security's @Secured, and
 * age and cleanup settings also carry @AdminIsRoot. Listing methods write results to the given
 * OutputStream instead of returning them.
 */
package com.telteno.fspms.api.hostmessage;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.security.UserOwnsAlerts;
import com.telteno.fspms.api.security.UserOwnsDomains;
import com.telteno.fspms.api.security.UserOwnsReports;

import java.io.OutputStream;
import java.util.Map;

import org.springframework.security.access.annotation.Secured;

@Monitored
public interface HostMessageService {

    long ALL_HOST_MESSAGES = -1L;

    @Secured("ROLE_ADMIN")
    void ackAlerts(boolean ack, @UserOwnsAlerts long... alertIds);

    @Secured("ROLE_ADMIN")
    void ackScanningReports(boolean ack, @UserOwnsReports long... reportIds);

    @Secured("ROLE_ADMIN")
    void deleteAlerts(@UserOwnsAlerts long... alertIds);

    @Secured("ROLE_ADMIN")
    void deleteScanningReports(@UserOwnsReports long... reportIds);

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    int deleteAlertsOlderThan(long time);

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    int deleteScanningReportsOlderThan(long time);

    /**
     * newerThan and lastReceivedId bound the listing. HostMessagesQuery passes 0 as lastReceivedId
     * for a full listing and the caller's last id for an incremental fetch.
     */
    void getAlerts(long newerThan, long lastReceivedId, OutputStream out, @UserOwnsDomains long... domainIds);

    /**
     * Selects alerts by their ids instead of by time and domain.
     */
    void getAlerts(OutputStream out, @UserOwnsAlerts long... alertIds);

    void getScanningReports(long newerThan, long lastReceivedId, OutputStream out, @UserOwnsDomains long... domainIds);

    Alert getAlert(@UserOwnsAlerts long alertId);

    ScanningReport getScanningReport(@UserOwnsReports long reportId);

    /**
     * The acknowledged flag picks which acknowledgement state is counted. Results are grouped by
     * severity within the owned domains and time bound.
     */
    Map<Severity, Long> getAlertCountBySeverities(boolean acknowledged, long newerThan, @UserOwnsDomains long... domainIds);

    /**
     * Groups alert counts by source, with no acknowledgement filter.
     */
    Map<AlertSource, Long> getAlertCountBySources(long newerThan, @UserOwnsDomains long... domainIds);

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setAlertsCleanupEnabled(boolean enabled);

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setAlertsMaxAge(long maxAge);

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setScanningReportsCleanupEnabled(boolean enabled);

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setScanningReportsMaxAge(long maxAge);

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    boolean isAlertsCleanupEnabled();

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    long getAlertsMaxAge();

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    boolean isScanningReportsCleanupEnabled();

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    long getScanningReportsMaxAge();
}
