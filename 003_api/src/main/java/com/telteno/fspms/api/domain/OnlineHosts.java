/*
 * Exposes the ids of the hosts that are currently online.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.monitoring.Monitored;

import java.util.Set;

@Monitored
public interface OnlineHosts {

    Set<Long> getOnlineHosts();

}
