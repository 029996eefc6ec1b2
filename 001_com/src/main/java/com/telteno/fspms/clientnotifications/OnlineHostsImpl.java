/*
 * Keeps the ids of hosts with an open notification socket in a set backed by a concurrent map.
 * getOnlineHosts hands out a copy, so callers see a snapshot and cannot change the set.
 */
package com.telteno.fspms.clientnotifications;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OnlineHostsImpl implements OnlineHostsRegistry {

  private final Set<Long> onlineHosts = Collections.newSetFromMap(new ConcurrentHashMap<>());

  public Set<Long> getOnlineHosts() {
    return new HashSet<>(onlineHosts);
  }

  public void setOnlineStatus(long hostId) {
    onlineHosts.add(hostId);
  }

  public void setOfflineStatus(long hostId) {
    onlineHosts.remove(hostId);
  }
}
