/*
 * Holds the fixed set of ports and the web reporting flag of one running instance, and exposes
 * them through the FspmsInstanceInfo interface. Every value is set once in the constructor and
 * only read afterwards, so an instance can be shared freely. The two version getters read nothing
 * from these fields: one returns a constant and the other asks FscVersion about the class.
 */
package com.telteno.fspms;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.ApiVersion;
import com.telteno.fspms.api.FspmsInstanceInfo;

public final class FspmsInstanceInfoImpl implements FspmsInstanceInfo {

    private final int hostInterfaceHttpPort;
    private final int hostInterfaceHttpsPort;
    private final int adminInterfacePort;
    private final int legacyWebReportingPort;
    private final boolean webReportingEnabled;
    /**
     * Kept even when webReportingEnabled is false; nothing here ties the port to the flag.
     */
    private final int webReportingPort;

    /**
     * No checks are made, so zero, negative or duplicate port numbers are stored exactly as
     * passed.
     */
    public FspmsInstanceInfoImpl(int hostInterfaceHttpPort, int hostInterfaceHttpsPort,
                                 int adminInterfacePort, int legacyWebReportingPort,
                                 boolean webReportingEnabled, int webReportingPort) {
        this.hostInterfaceHttpPort = hostInterfaceHttpPort;
        this.hostInterfaceHttpsPort = hostInterfaceHttpsPort;
        this.adminInterfacePort = adminInterfacePort;
        this.legacyWebReportingPort = legacyWebReportingPort;
        this.webReportingEnabled = webReportingEnabled;
        this.webReportingPort = webReportingPort;
    }

    public FscVersion getApiVersion() {
        // Returns the same constant for every instance, whatever ports it was built with.
        return ApiVersion.FSPMS_API_VERSION;
    }

    @Override
    public FscVersion getVersion() {
        // Resolved on each call from the class returned by thisClass(), not from any field.
        return FscVersion.versionOf(ClassExtensionsKt.thisClass());
    }

    public int getHostInterfaceHttpPort() {
        return hostInterfaceHttpPort;
    }

    @Override
    public int getHostInterfaceHttpsPort() {
        return hostInterfaceHttpsPort;
    }

    @Override
    public int getAdminInterfacePort() {
        return adminInterfacePort;
    }

    @Override
    public int getLegacyWebReportingPort() {
        return legacyWebReportingPort;
    }

    @Override
    public int getWebReportingPort() {
        return webReportingPort;
    }

    @Override
    public boolean isWebReportingEnabled() {
        return webReportingEnabled;
    }
}
