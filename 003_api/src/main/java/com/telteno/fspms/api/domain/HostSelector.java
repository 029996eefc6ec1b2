/*
 * Pushes a chosen set of host ids into a given HostSelection.
 */
package com.telteno.fspms.api.domain;

@FunctionalInterface
public interface HostSelector {

    void addHostsTo(HostSelection selection);

}
