/*
 * Wraps HostMessageService listing calls as ListQuery objects that name their element type and run
 * the call against an output stream supplied later. Each factory captures the service and its
 * arguments, and nothing runs until execute is called. The plain alert and scanning report queries
 * pass 0 as lastReceivedId. The "new" variants forward the caller's id, so one service method
 * serves both full and incremental fetches.
 */
package com.telteno.fspms.api.hostmessage;

import com.telteno.commons.java.spring.remoting.streaming.ListQuery;
import com.telteno.fspms.api.hostmessage.alerts.Alert;

import java.io.OutputStream;

public abstract class HostMessagesQuery {

    /**
     * The varargs domainIds array is captured by reference, so changes the caller makes to it
     * before execute runs are seen by the query.
     */
    public static ListQuery<Alert> getAlertsQuery(final HostMessageService hostMessageService, final long newerThan, final long... domainIds) {
        return new ListQuery<Alert>() {
            @Override
            public Class<Alert> getElementType() {
                return Alert.class;
            }

            @Override
            public void execute(OutputStream out) {
                hostMessageService.getAlerts(newerThan, 0, out, domainIds);
            }
        };
    }

    /**
     * Uses the two-argument getAlerts overload, selecting by alert id with no time or domain
     * bound.
     */
    public static ListQuery<Alert> getAlertsByIdQuery(final HostMessageService hostMessageService, final long... alertIds) {
        return new ListQuery<Alert>() {
            @Override
            public Class<Alert> getElementType() {
                return Alert.class;
            }

            @Override
            public void execute(OutputStream out) {
                hostMessageService.getAlerts(out, alertIds);
            }
        };
    }

    /**
     * lastReceivedId is forwarded unchanged, letting a caller fetch only alerts after the last one
     * it already holds.
     */
    public static ListQuery<Alert> getNewAlertsQuery(final HostMessageService hostMessageService, final long newerThan, final long lastReceivedId, final long... domainIds) {
        return new ListQuery<Alert>() {
            @Override
            public Class<Alert> getElementType() {
                return Alert.class;
            }

            @Override
            public void execute(OutputStream out) {
                hostMessageService.getAlerts(newerThan, lastReceivedId, out, domainIds);
            }
        };
    }

    /**
     * Mirrors getAlertsQuery for scanning reports, with elements typed as ScanningReport.
     */
    public static ListQuery<ScanningReport> getScanningReportsQuery(final HostMessageService hostMessageService, final long newerThan, final long... domainIds) {
        return new ListQuery<ScanningReport>() {
            @Override
            public Class<ScanningReport> getElementType() {
                return ScanningReport.class;
            }

            @Override
            public void execute(OutputStream out) {
                hostMessageService.getScanningReports(newerThan, 0, out, domainIds);
            }
        };
    }

    /**
     * Incremental counterpart for scanning reports, forwarding lastReceivedId as getNewAlertsQuery
     * does.
     */
    public static ListQuery<ScanningReport> getNewScanningReportsQuery(final HostMessageService hostMessageService, final long newerThan, final long lastReceivedId, final long... domainIds) {
        return new ListQuery<ScanningReport>() {
            @Override
            public Class<ScanningReport> getElementType() {
                return ScanningReport.class;
            }

            @Override
            public void execute(OutputStream out) {
                hostMessageService.getScanningReports(newerThan, lastReceivedId, out, domainIds);
            }
        };
    }
}
