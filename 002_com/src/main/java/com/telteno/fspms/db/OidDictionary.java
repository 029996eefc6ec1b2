/*
 * Maps OID strings to integer database ids and back, and registers new OIDs.
 */
package com.telteno.fspms.db;

import java.util.Collection;
import java.util.Map;

public interface OidDictionary {
    Map<String, Integer> registerNewOids(Collection<String> oids);

    Map<Integer, String> getIdToOidMap(Collection<String> oids);

    Integer mapOidToId(String oid);

    String mapIdToOid(Integer dbId);
}
