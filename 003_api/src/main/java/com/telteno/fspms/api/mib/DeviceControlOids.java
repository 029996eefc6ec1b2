/*
 * Holds numeric OIDs and dotted windows.device_control keys for device control, with every numeric
 * one under 1.3.6.1.4.1.2213.65.1.
 */
package com.telteno.fspms.api.mib;

public abstract class DeviceControlOids {
    public static final String DEVICE_CONTROL_ENABLED_OID       = "1.3.6.1.4.1.2213.65.1.1";
    public static final String NOTIFY_ADMINISTRATOR_OID         = "1.3.6.1.4.1.2213.65.1.2";
    public static final String REPORT_INSTALLED_DEVICES_OID     = "1.3.6.1.4.1.2213.65.1.3";

    /**
     * The USB storage restrictions share the ...65.1.20 subtree.
     */
    public static final String STORAGE_DEVICES_READ_ONLY_OID    = "1.3.6.1.4.1.2213.65.1.20.10";
    public static final String STORAGE_DEVICES_NO_EXECUTE_OID   = "1.3.6.1.4.1.2213.65.1.20.20";

    /**
     * Access rules sit under ...65.1.10, a separate branch from the storage OIDs.
     */
    public static final String DEVICE_ACCESS_RULES_OID          = "1.3.6.1.4.1.2213.65.1.10.1";

    public static final String DEVICE_CONTROL_ENABLED = "windows.device_control.enabled";
    public static final String NOTIFY_ADMINISTRATOR = "windows.device_control.notify_administrator";
    public static final String REPORT_INSTALLED_DEVICES = "windows.device_control.report_installed_devices";
    public static final String STORAGE_DEVICES_READ_ONLY = "windows.device_control.usb_mass_storage_read_only";
    public static final String STORAGE_DEVICES_NO_EXECUTE = "windows.device_control.usb_mass_storage_no_execute";
    /**
     * This key and DEVICE_NOTIFICATION_BEHAVIOR have no numeric OID constant here.
     */
    public static final String STORAGE_DEVICES_NO_EXECUTE_EXCLUSIONS = "windows.device_control.usb_mass_storage_no_execute_exclusions";
    /**
     * Pairs with DEVICE_ACCESS_RULES_OID by name. The numeric and dotted forms are separate
     * strings with no mapping in this class.
     */
    public static final String DEVICE_ACCESS_RULES = "windows.device_control.devices.rules";
    public static final String DEVICE_NOTIFICATION_BEHAVIOR = "windows.device_control.notification_behavior";

}
