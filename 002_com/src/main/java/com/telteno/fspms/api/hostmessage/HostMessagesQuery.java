/*
 * Wraps the HostMessages stream calls for alerts and scanning reports as ObjectListQuery objects,
 * capturing the time and domain filters so nothing is fetched until execute is called with an
 * output stream; getElementType names the class of the objects written to it.
 */
package com.telteno.fspms.api.hostmessage;

import com.telteno.commons.java.spring.remoting.streaming.ObjectListQuery;

import java.io.OutputStream;

public class HostMessagesQuery {

    public static ObjectListQuery<Alert> getAlertsQuery(final HostMessages hostMessages, final long newerThan,
            final long... domainIds) {
        return new ObjectListQuery<Alert>() {
            public Class<Alert> getElementType() {
                return Alert.class;
            }

            // Delegates with the captured time and domain ids; the HostMessages call writes the
            // results into out.
            public void execute(final OutputStream out) {
                hostMessages.getAlerts(newerThan, out, domainIds);
            }
        };
    }

    public static ObjectListQuery<ScanningReport> getScanningReportsQuery(final HostMessages hostMessages, final long newerThan,
            final long... domainIds) {
        return new ObjectListQuery<ScanningReport>() {
            public Class<ScanningReport> getElementType() {
                return ScanningReport.class;
            }
            public void execute(final OutputStream out) {
                hostMessages.getScanningReports(newerThan, out, domainIds);
            }
        };
    }
}
