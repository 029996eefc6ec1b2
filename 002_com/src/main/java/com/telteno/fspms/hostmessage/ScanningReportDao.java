/*
 * Persists one scanning report for a domain and returns a long key.
 */
package com.telteno.fspms.hostmessage;

import com.telteno.fspms.api.hostmessage.ScanningReport;

public interface ScanningReportDao {
    public long saveReport(long domainId, ScanningReport report);
}
