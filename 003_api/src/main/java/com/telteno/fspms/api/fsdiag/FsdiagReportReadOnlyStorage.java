package com.telteno.fspms.api.fsdiag;

import com.telteno.common.monitoring.Monitored;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Functionality available to admins for operations with fsdiag reports
 */

@Monitored
public interface FsdiagReportReadOnlyStorage {

    /**
     * Returns creation time of the latest report record for given host
     *
     * @param oid host's OID
     */
    Long getLatestReportCreationTime(String oid);

    /**
     * Writes the report for the given host's OID into the supplied stream and leaves the stream
     * open for the caller.
     */
    void downloadReport(String oid, OutputStream outputStream) throws IOException;

}
