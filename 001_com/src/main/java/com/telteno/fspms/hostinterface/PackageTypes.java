/*
 * Names integer package-type codes; PolicyController uses POLICY_TYPE as the Type request
 * parameter that routes GetPackage requests to its download handler.
 */
package com.telteno.fspms.hostinterface;

/**
 * Package type constants.
 */
public abstract class PackageTypes {

    public static final int POLICY_BASED_INSTALLATION_TYPE = 3;
    public static final int POLICY_TYPE = 4;
    public static final int STATUS_TYPE = 5;
    public static final int ALERT_TYPE = 6;
    public static final int SCANNING_REPORT_TYPE = 7;
    public static final int AUTOREG_TYPE = 13;
    public static final int UNKNOWN_APPLICATIONS_TYPE = 54;
    public static final int FSDIAG_TYPE = 61;
    public static final int SWUP_UPDATE_TYPE = 62;
}
