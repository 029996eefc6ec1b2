/*
 * Holds the port and web-reporting settings given at construction and reports them along with the
 * API version and a version derived from this class. The customer identifier is kept in the PMS
 * properties through DbOperations under the key "fspms.customer.id". registerCustomerId and
 * getCustomerId work as a pair: a null or empty id is stored as a marker value, and that marker is
 * turned back into an empty string when read.
 */
package com.telteno.fspms;

import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.ApiVersion;
import com.telteno.fspms.api.FspmsInstanceInfo;
import com.telteno.fspms.db.DbOperations;

public final class FspmsInstanceInfoImpl implements FspmsInstanceInfo {
    /**
     * Marker stored in place of a missing customer id, so the property always gets a non-empty
     * value; getCustomerId maps it back to "".
     */
    private static final String ANONYMOUS_CUSTOMER_ID = "anonymous";
    private final DbOperations dbOperations;
    private final int hostInterfacePort;
    private final int adminInterfacePort;
    private final int webReportingPort;
    private final boolean webReportingEnabled;
    private final String webReportingListeningInterface;
    
    public FspmsInstanceInfoImpl(DbOperations dbOperations, int hostInterfacePort, int adminInterfacePort,
            int webReportingPort, boolean webReportingEnabled, String webReportingListeningInterface) {
        this.dbOperations = dbOperations;
        this.hostInterfacePort = hostInterfacePort;
        this.adminInterfacePort = adminInterfacePort;
        this.webReportingPort = webReportingPort;
        this.webReportingEnabled = webReportingEnabled;
        this.webReportingListeningInterface = webReportingListeningInterface;
    }

    public FscVersion getApiVersion() {
        return ApiVersion.FSPMS_API_VERSION;
    }
    
    public FscVersion getVersion() {
        // Derived from this class through FscVersion.versionOf, unlike getApiVersion, which
        // returns a fixed constant.
        return FscVersion.versionOf(ClassUtils.thisClass());
    }

    @Override
    public int getHostInterfacePort() {
        return hostInterfacePort;
    }

    @Override
    public int getAdminInterfacePort() {
        return adminInterfacePort;
    }

    @Override
    public int getWebReportingPort() {
        return webReportingPort;
    }

    @Override
    public boolean isWebReportingEnabled() {
        return webReportingEnabled;
    }

    @Override
    public String getWebReportingListeningInterface() {
        return webReportingListeningInterface;
    }

    public void registerCustomerId(String customerId) {
        // Example: null or "" is written as "anonymous", while "acme" is written unchanged.
        if (StringUtils.isNullOrEmpty(customerId)) {
            customerId = ANONYMOUS_CUSTOMER_ID;
        }
        // Writes a one-entry map holding only the customer id property.
        dbOperations.updatePmsProperties(FCollections.asMap(FCollections.entry("fspms.customer.id", customerId)));
    }

    public String getCustomerId() {
        String customerId = dbOperations.getPmsProperty("fspms.customer.id");
        // Expects the property to exist, since equals is called on the value read; a stored
        // "anonymous" comes back as "" and any other value is returned unchanged.
        return (customerId.equals(ANONYMOUS_CUSTOMER_ID) ? "" : customerId);
    }
}
