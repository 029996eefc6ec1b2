package com.telteno.fspms.api.mib;

/**
 * Holds only constants and is abstract so it is never instantiated. Dotted-number values are
 * SNMP-style OIDs, dotted-name values are setting or status keys.
 */
public abstract class WindowsFirewallOids {

  /**
   * Root of every numeric OID below; changing it moves all of them.
   */
  public static final String WINDOWS_FW_OID = "1.3.6.1.4.1.2213.25";

  // Firewall Rules
  public static final String WINDOWS_FW_RULES_TABLE = WINDOWS_FW_OID + ".1.10";
  /**
   * <ol>
   *   <li>User defined - Defined in the client
   *   <li>Centrally defined - Defined in the server (policy) and only shown in the client
   *   <li>Automatically added - added by some element in the client
   *   <li>Deprecated - The fw rule is going to be removed soon (possibly a message should be shown to the user)
   *   <li>Hidden - Has to be defined, but shouldn't be shown on the client
   *   </ol>
   * <p>Rules Type OIDs are special, for tables in MIB that you can't upload them as ZIP files this value is used for
   * sorting, sorting only will be active when they modify the default sorting value (1, first column) in the firewall's
   * table
   * <p>Default 0. Sort order: 1-2-3-4(-5)
   */
  public static final String WINDOWS_FW_RULES_TYPE = WINDOWS_FW_RULES_TABLE + ".1.40";

  // Firewall status - its the same as in the rules table

  public static final String
      WINDOWS_FW_ENGINE_ENABLED =
      WINDOWS_FW_OID + ".1.70.20"; // "Indicates if the Windows FW is enabled or not"

  // Firewall Security levels
  public static final String WINDOWS_FW_SECURITY_LEVELS_TABLE = WINDOWS_FW_OID + ".1.30.10";
  /**
   * Sits beside the security levels table under the same ".1.30" branch.
   */
  public static final String WINDOWS_FW_ACTIVE_SECURITY_LEVEL = WINDOWS_FW_OID + ".1.30.30";

  /**
   * Status OIDs live under ".2", policy settings under ".1".
   */
  public static final String
      FIREWALL_ENABLED_STATUS_OID =
      WINDOWS_FW_OID + ".2.10.20";
  /**
   * Two-state variant of the group policy status; the three-state key follows.
   */
  public static final String
      FIREWALL_ENABLED_BY_GPO_2STATES_STATUS_OID =
      "status.windows.firewall.enabled_by_gpo";
  public static final String
      FIREWALL_ENABLED_BY_GPO_3STATES_STATUS_OID =
      "status.windows.firewall.fw_gpo_state";
  /**
   * A name key, not a numeric OID, despite sitting among the status OIDs.
   */
  public static final String
      FIREWALL_ENABLED_STATUS =
      "status.windows.firewall.combined.enabled";

  public static final String
      FIREWALL_STATUS_PROFILE_NAME =
      "status.windows.firewall.current_security_level_name";
  public static final String
      FIREWALL_SECURITY_LEVEL_STATUS_OID =
      WINDOWS_FW_OID + ".2.50.10";

  /**
   * Resolves to "1.3.6.1.4.1.2213.25.2.1".
   */
  public static final String FIREWALL_VERSION_OID = WINDOWS_FW_OID + ".2.1";

  // Integrated Windows rules
  public static final String WINDOWS_FW_DEFAULT_SECURITY_LEVEL = WINDOWS_FW_OID + ".1.30.20";

  // Deep Guard (Avoid)
  public static final String
      WINDOWS_FW_DEEP_GUARD_INTEGRATION =
      WINDOWS_FW_OID + ".1.40.130"; // "DeepGuard (Avoid) runs from Windows Firewall module"

  // Security Cloud
  public static final String
      WINDOWS_FW_USE_SECURITY_CLOUD = WINDOWS_FW_OID + ".1.40.140"; // "Use Security Cloud"

  // Scan engine integration
  public static final String
      WINDOWS_FW_SCAN_ENGINE_INTEGRATION =
      WINDOWS_FW_OID + ".1.40.160"; // "Scan engine integration"

  // Network Isolation (a.k.a LimitAccess feature) OIDs

  public static final String NETWORK_ISOLATION_ENABLED_OID = WINDOWS_FW_OID + ".1.130.10";
  /**
   * Both isolation triggers share the ".1.130.20" branch under the enabled flag at ".1.130.10".
   */
  public static final String NETWORK_ISOLATION_MAX_DB_AGE_OID = WINDOWS_FW_OID + ".1.130.20.10";
  public static final String NETWORK_ISOLATION_RTS_DISABLED_OID = WINDOWS_FW_OID + ".1.130.20.20";

  /**
   * Name keys below pair with the isolation OIDs above: enabled, max age and the "oas_disabled"
   * trigger for the RTS OID.
   */
  public static final String NETWORK_ISOLATION_ENABLED = "windows.policy_manager.network_isolation.enabled";
  public static final String
      NETWORK_ISOLATION_ENABLED_STATUS =
      "status.windows.firewall.network_isolation.enabled";
  public static final String
      NETWORK_ISOLATION_MAX_DB_AGE =
      "windows.policy_manager.network_isolation.triggers.databases_maximum_age";
  public static final String
      NETWORK_ISOLATION_RTS_DISABLED =
      "windows.policy_manager.network_isolation.triggers.oas_disabled";

  /**
   * Centralized configuration and the Windows firewall switch are separate keys.
   */
  public static final String FW_CENTRALIZED_CONFIGURATION_ENABLED = "windows.firewall.enabled";
  public static final String WIN_FW_ENABLED = "windows.firewall.winfw_enabled";

  // TODO: remove unused
  public static final String AUTO_PROFILE_SELECTION_ENABLED =
      "windows.firewall.automatic_profile_selection.enabled";
  /**
   * The keys from here on have no numeric OID counterpart in this class.
   */
  public static final String
      FW_ALLOW_USER_TO_CHANGE_PROFILE_WITHOUT_ELEVATION =
      "windows.firewall.allow_profile_change_without_admin_rights";
  public static final String
      FW_PROFILES_HIDDEN_FROM_USER =
      "windows.firewall.profiles_excluded_from_enduser_selection";
  public static final String FW_PROFILES = "windows.firewall.profiles";
  public static final String FW_ACTIVE_PROFILE = "windows.firewall.current_profile_name";
  /**
   * Server-side counterpart of the active profile key above.
   */
  public static final String FW_ACTIVE_PROFILE_SERVER = "windows.firewall.current_profile_name_server";
  public static final String FW_NETWORK_SERVICES = "windows.firewall.network_services";
  public static final String NETWORK_ISOLATION_RULES = "windows.firewall.network_isolation.additional_rules";
  public static final String
      NETWORK_ISOLATION_ALLOWED_DNS =
      "windows.firewall.network_isolation.additional_allowed_domains";
  // TODO: remove unused
  public static final String
    FW_AUTO_SELECTION_RULES =
    "windows.firewall.automatic_profile_selection.rules";
}
