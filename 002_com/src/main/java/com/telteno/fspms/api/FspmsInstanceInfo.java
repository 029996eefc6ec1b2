/*
 * Queries a server instance's versions, ports, web-reporting settings and customer id.
 * registerCustomerId is the only method restricted to ROLE_ADMIN.
 */
package com.telteno.fspms.api;

import com.telteno.commons.java.util.version.FscVersion;

import org.springframework.security.access.annotation.Secured;

public interface FspmsInstanceInfo {

    FscVersion getApiVersion();

    FscVersion getVersion();

    int getHostInterfacePort();

    int getAdminInterfacePort();

    int getWebReportingPort();

    boolean isWebReportingEnabled();

    String getWebReportingListeningInterface();

    @Secured({ "ROLE_ADMIN" })
    void registerCustomerId(String customerId);

    String getCustomerId();
}
