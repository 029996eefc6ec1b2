package com.telteno.fspms.api.status;

import java.util.Set;

public interface KeepCachedOidsService {
    /* make sure that corresponding local version contains @Secured annotation ! */
    void registerCachedOids(Set<String> oids);

    Set<Integer> getCachedStatusOidIds();
}
