/*
 * Holds two string constants for the WMI provider switch: a dotted numeric OID and a dotted
 * setting path.
 */
package com.telteno.fspms.api.mib;

public abstract class WmiOids {

  public static final String WMI_PROVIDER_ENABLED_OID = "1.3.6.1.4.1.2213.83.1.10";

  public static final String WMI_PROVIDER_ENABLED = "windows.general_settings.enable_wmi_provider";
}
