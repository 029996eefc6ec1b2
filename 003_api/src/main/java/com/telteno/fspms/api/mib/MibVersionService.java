package com.telteno.fspms.api.mib;

import java.util.Map;
import java.util.Set;

/**
 * MIB versions the hosts report for their products.
 */
public interface MibVersionService {

    /**
     * Host id to (product OID to MIB version) for the given hosts.
     */
    Map<Long, Map<String, Integer>> getHostsWithMibVersions(Set<Long> hostIds);
}
