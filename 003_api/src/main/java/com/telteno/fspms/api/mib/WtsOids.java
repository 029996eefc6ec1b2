/*
 * Holds string constants for web traffic scanning and content-type blocking in two forms: dotted
 * numeric OIDs and dotted setting paths. Most OID constants have a path constant with a matching
 * name, for example WTS_ENABLED_OID and WTS_ENABLED. The class keeps no mapping between them, so
 * callers pair them by name. The class is abstract and has only static fields, so it acts as a
 * namespace.
 */
package com.telteno.fspms.api.mib;

public abstract class WtsOids {

  /**
   * The included and excluded content-type OIDs share this prefix and differ only in the last arc
   * (10, 15, 16).
   */
  public static final String WTS_ENABLED_OID = "1.3.6.1.4.1.2213.12.1.114.2.10";
  public static final String WTS_INCLUDED_CONTENT_TYPES_OID = "1.3.6.1.4.1.2213.12.1.114.2.15";
  public static final String WTS_EXCLUDED_CONTENT_TYPES_OID = "1.3.6.1.4.1.2213.12.1.114.2.16";
  /**
   * This OID sits outside the prefix shared by the other scanning OIDs. Its path counterpart is
   * under scanning exclusions rather than web traffic scanning.
   */
  public static final String WTS_EXCLUDED_APPS_OID = "1.3.6.1.4.1.2213.82.1.50";

  // TODO: This is quite unsure at this point of the project.
  public static final String BLOCK_WEB_CONTENT_OID = "1.3.6.1.4.1.2213.12.1.114.1.10";
  public static final String BLOCKED_CONTENT_TYPES_OID = "1.3.6.1.4.1.2213.12.1.114.1.15";
  public static final String BYPASSED_CONTENT_TYPES_OID = "1.3.6.1.4.1.2213.12.1.114.1.16";

  /**
   * WTS_SCANNING_OPTIONS has no OID counterpart in this class.
   */
  public static final String WTS_ENABLED = "windows.web_traffic_scanning.enabled";
  public static final String WTS_SCANNING_OPTIONS = "windows.web_traffic_scanning.scanning_options";
  public static final String
      WTS_INCLUDED_CONTENT_TYPES =
      "windows.web_traffic_scanning.included_content_types";
  public static final String
      WTS_EXCLUDED_CONTENT_TYPES =
      "windows.web_traffic_scanning.excluded_content_types";
  public static final String
      WTS_EXCLUDED_APPS =
      "windows.scanning_exclusions.excluded_applications.excluded_applications";

  // TODO: This is quite unsure at this point of the project.
  public static final String
      BLOCK_WEB_CONTENT =
      "windows.browsing_protection.content_type_filtering.block_web_content";
  public static final String
      BLOCKED_CONTENT_TYPES =
      "windows.browsing_protection.content_type_filtering.included_content_types";
  public static final String
      BYPASSED_CONTENT_TYPES =
      "windows.browsing_protection.content_type_filtering.excluded_content_types";
}
