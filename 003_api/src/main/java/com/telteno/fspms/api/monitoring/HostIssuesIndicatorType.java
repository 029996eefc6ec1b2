/*
 * Lists the kinds of host issue indicators. Each kind has a resource key, a title resolved from
 * that key and a default HostIssueSeverity.
 */
package com.telteno.fspms.api.monitoring;

import com.telteno.common.util.ResourceUtils;

public enum HostIssuesIndicatorType {

  /**
   * The constants are grouped by default severity, high first, so values() and ordinal() follow
   * that order: three HIGH, four MEDIUM, one LOW.
   */
  RECENT_SECURITY_ISSUES("recentSecurityIssues", HostIssueSeverity.HIGH),
  REAL_TIME_SCANNING("scanning", HostIssueSeverity.HIGH),
  FIREWALL_DISABLED("firewall", HostIssueSeverity.HIGH),
  ISOLATED_HOST("isolate", HostIssueSeverity.MEDIUM),
  VIRUS_DB_OUT_OF_DATE("definitions", HostIssueSeverity.MEDIUM),
  MISSING_CRITICAL_UPDATES("missingCriticalUpdates", HostIssueSeverity.MEDIUM),
  SECURITY_CLOUD_DISCONNECTED("securityCloudDisconnected", HostIssueSeverity.MEDIUM),
  DISCONNECTED_HOSTS("disconnected", HostIssueSeverity.LOW),
  ;

  private final String key;
  private final HostIssueSeverity defaultSeverity;
  private final String title;

  HostIssuesIndicatorType(String key, HostIssueSeverity defaultSeverity) {
    this.key = key;
    // The title is resolved once, when the constant is created, and cached in the field.
    // HostIssueSeverity, by contrast, resolves its name on each call.
    this.title = ResourceUtils.getResourceString(this.key);
    this.defaultSeverity = defaultSeverity;
  }

  public String getKey() {
    return key;
  }

  public String getTitle() {
    return title;
  }

  public HostIssueSeverity getDefaultSeverity() {
    return defaultSeverity;
  }
}
