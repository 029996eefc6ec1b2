/*
 * Builds streaming query objects around the two SoftwareUpdateService methods that write into an
 * OutputStream. Each object also declares the key, value or element types the stream reader needs.
 * The arguments are captured by the anonymous classes, and the service is only called when execute
 * runs, not when the query is built.
 */
package com.telteno.fspms.api.su;

import com.telteno.commons.java.spring.remoting.streaming.ListQuery;
import com.telteno.commons.java.spring.remoting.streaming.MapQuery;
import com.telteno.psp.service.su.SoftwareUpdate;

import java.io.OutputStream;

public abstract class SoftwareUpdateQueries {

    public static MapQuery<Long, SoftwareUpdateStatus> getUpdateStatusForHostsQuery(
            SoftwareUpdateService softwareUpdateService, int softwareUpdateId, long... domainIds) {
        // The Long keys and SoftwareUpdateStatus values declared here must match what
        // getUpdateStatusForHosts writes, or the reader will misread the stream.
        return new MapQuery<Long, SoftwareUpdateStatus>() {
            @Override
            public Class<Long> getKeyType() {
                return Long.class;
            }

            @Override
            public Class<SoftwareUpdateStatus> getValueType() {
                return SoftwareUpdateStatus.class;
            }

            @Override
            public void execute(OutputStream out) {
                softwareUpdateService.getUpdateStatusForHosts(out, softwareUpdateId, domainIds);
            }
        };
    }

    public static ListQuery<SoftwareUpdate> getMatchingUpdatesQuery(SoftwareUpdateService softwareUpdateService, ExclusionRule exclusionRule) {
        // The element type SoftwareUpdate must match the objects that getMatchingSecurityUpdates
        // writes to the stream.
        return new ListQuery<SoftwareUpdate>() {
            @Override
            public Class<SoftwareUpdate> getElementType() {
                return SoftwareUpdate.class;
            }

            @Override
            public void execute(OutputStream out) {
                softwareUpdateService.getMatchingSecurityUpdates(out, exclusionRule);
            }
        };
    }
}
