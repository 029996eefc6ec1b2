/*
 * Enumerates the event kinds, each with a short string id exposed through Entity.getId. resolve
 * maps an id string back to its constant through EntityKt.resolveEnum.
 */
package com.telteno.fspms.api.monitoring.eventlog;

import com.telteno.common.lang.Entity;
import com.telteno.common.lang.EntityKt;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public enum PmsEventType implements Entity<String> {

  VIRUS_DEFINITIONS_UPDATED("defs"),
  SWUP_DB_UPDATED("swup"),
  OLD_VIRUS_DEFINITIONS("outd"),
  OLD_SWUP_DB("nosw"),
  RUNNING_OUT_OF_DISK_SPACE("hd"),
  HOSTS_REGISTERED("regh"),
  PENDING_HOSTS_CONNECTED("peng"),
  UNMANAGED_HOSTS_DISCOVERED("unmh"),
  SECURITY_ALERTS("aler"),
  ADMIN_LOGIN("alog"),
  POLICY_DISTRIBUTED("poli"),
  FEATURE_STATUS_CHANGED("feat");

  private final String id;

  PmsEventType(String id) {
    this.id = id;
  }

  @Override
  public String getId() {
    return id;
  }

  public static PmsEventType resolve(String id) {
    return EntityKt.resolveEnum(id, PmsEventType.class);
  }

  /**
   * Builds the same single-entry immutable map as PmsEvent.getAttributes, for example ("hosts", 3)
   * gives {hosts=3}.
   */
  public static Map<String, String> getAttributes(String name, long value) {
    return ImmutableMap.of(name, String.valueOf(value));
  }
}
