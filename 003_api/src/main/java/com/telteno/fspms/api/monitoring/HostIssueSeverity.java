/*
 * Ranks host issues as high, medium or low. Each level looks up its display name from its resource
 * key on every call.
 */
package com.telteno.fspms.api.monitoring;

import com.telteno.common.util.ResourceUtils;

public enum HostIssueSeverity {

  HIGH("high"),
  MEDIUM("medium"),
  LOW("low"),
  ;

  private final String key;

  HostIssueSeverity(String key) {
    this.key = key;
  }

  public String getDisplayName() {
    return ResourceUtils.getResourceString(key);
  }

}
