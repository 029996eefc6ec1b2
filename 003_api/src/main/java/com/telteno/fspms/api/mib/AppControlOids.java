/*
 * Holds dotted setting keys for Windows application control (profiles, active profile, rules,
 * default action) as constants in an abstract class that cannot be instantiated directly.
 */
package com.telteno.fspms.api.mib;

public abstract class AppControlOids {

    public static final String APP_CONTROL_PROFILES = "windows.application_control.profiles";

    public static final String APP_CONTROL_ACTIVE_PROFILE = "windows.application_control.active_profile";
    
    public static final String APP_CONTROL_RULES = "windows.application_control.rules";

    public static final String APP_CONTROL_DEFAULT_ACTION = "windows.application_control.default_action";
}
