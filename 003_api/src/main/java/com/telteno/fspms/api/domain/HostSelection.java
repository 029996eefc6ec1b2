/*
 * Receives host ids one at a time from a HostSelector.
 */
package com.telteno.fspms.api.domain;

public interface HostSelection {

    void addHost(Long hostId);

}
