/*
 * Extends OnlineHosts with calls that mark a host id online or offline.
 */
package com.telteno.fspms.clientnotifications;

import com.telteno.fspms.api.domain.OnlineHosts;

public interface OnlineHostsRegistry extends OnlineHosts {
  void setOnlineStatus(long hostId);
  void setOfflineStatus(long hostId);
}
