/*
 * Lists numeric OIDs and dotted setting keys for DeepGuard, DataGuard and data access monitoring.
 * All the numeric ones fall under 1.3.6.1.4.1.2213.53, the prefix of the FSHIPS entries in
 * ComponentOid.
 */
package com.telteno.fspms.api.mib;

public abstract class DeepGuardOids {

    public static final String DEEP_GUARD_ENABLED_OID               = "1.3.6.1.4.1.2213.53.1.5";
    /**
     * DataGuard OIDs sit in the ...53.1.400.10 subtree, with access monitoring and trusted
     * applications one level further down under ...400.10.200.
     */
    public static final String DATA_GUARD_ENABLED_OID               = "1.3.6.1.4.1.2213.53.1.400.10.10";
    public static final String DATA_ACCESS_MONITORING_ENABLED_OID   = "1.3.6.1.4.1.2213.53.1.400.10.200.10";
    public static final String PROTECTED_FOLDERS_OID                = "1.3.6.1.4.1.2213.53.1.400.10.20";
    public static final String TRUSTED_APPLICATIONS_OID             = "1.3.6.1.4.1.2213.53.1.400.10.200.30";
    public static final String SHOW_OVERLAY_ICON_OID                = "1.3.6.1.4.1.2213.53.1.400.10.30";

    public static final String DEEP_GUARD_APPLICATIONS_OID          = "1.3.6.1.4.1.2213.53.1.200";
    public static final String DEEP_GUARD_EXCLUDED_APPLICATIONS_OID = "1.3.6.1.4.1.2213.53.1.195";
    /**
     * Unlike the other numeric OIDs here, this one lies under ...53.2 instead of ...53.1.
     */
    public static final String DEEP_GUARD_ENABLED_STATUS_OID        = "1.3.6.1.4.1.2213.53.2.110";

    public static final String DEEP_GUARD_ENABLED = "windows.realtime_scanning.deepguard.deepguard_enabled";
    public static final String DEEP_GUARD_PREVALENCE_ENABLED = "windows.realtime_scanning.deepguard.prevalence_enabled";
    /**
     * The dotted keys for these settings fall under windows.advanced_behavior_blocking or
     * windows.access_control, not windows.realtime_scanning.
     */
    public static final String DATA_GUARD_ENABLED = "windows.advanced_behavior_blocking.enabled";
    public static final String DATA_ACCESS_MONITORING_ENABLED = "windows.access_control.enabled";
    public static final String PROTECTED_FOLDERS = "windows.access_control.protected_paths.add_paths_by_admin";
    public static final String TRUSTED_APPLICATIONS = "windows.access_control.trusted_applications.allow_paths";
    public static final String SHOW_OVERLAY_ICON = "windows.access_control.protected_paths.show_overlay_icon";

    /**
     * Like DEEP_GUARD_PREVALENCE_ENABLED, this key and REPORT_ONLY have no numeric OID constant.
     */
    public static final String AUTO_DISCOVERY_ENABLED = "windows.access_control.trusted_applications.auto_discovery_enabled";

    public static final String REPORT_ONLY = "windows.access_control.report_only";
}
