/*
 * Describes a running server instance: its API and product versions, its listening ports and
 * whether web reporting is on. The server name defaults to the local host's canonical name.
 */
package com.telteno.fspms.api;

import com.telteno.commons.java.util.version.FscVersion;

import java.net.InetAddress;
import java.net.UnknownHostException;

public interface FspmsInstanceInfo {

    static String getFspmsServerName() {
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            return inetAddress.getCanonicalHostName();
        } catch (UnknownHostException ignored) {
            // Returns null when the local host cannot be resolved, so getServerName may also
            // return null.
            return null;
        }
    }

    FscVersion getApiVersion();

    FscVersion getVersion();

    int getHostInterfaceHttpPort();

    int getHostInterfaceHttpsPort();

    int getAdminInterfacePort();

    int getLegacyWebReportingPort();

    int getWebReportingPort();

    boolean isWebReportingEnabled();

    default String getServerName() {
        return getFspmsServerName();
    }
}
