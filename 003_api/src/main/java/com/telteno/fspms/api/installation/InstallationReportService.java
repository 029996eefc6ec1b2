/*
 * A monitored service that creates a requested number of installations and fetches reports by
 * installation UUID.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.monitoring.Monitored;

import java.util.List;

@Monitored
public interface InstallationReportService {
    List<String> createInstallations(int number);

    List<InstallationReport> getInstallationReports(List<String> installationUuids);
}
