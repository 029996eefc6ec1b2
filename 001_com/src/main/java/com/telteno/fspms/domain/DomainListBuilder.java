/*
 * Collects every domain read from the result set into a flat list, in row order.
 */
package com.telteno.fspms.domain;

import com.telteno.fspms.api.domain.Domain;

import java.util.ArrayList;
import java.util.List;

public final class DomainListBuilder extends DomainBuilder {
    private final List<Domain> domains = new ArrayList<>();

    @Override
    protected void addCurrentDomain() {
        domains.add(currentDomain);
    }

    /**
     * Flushes the last domain, which processRow never adds itself, and returns the internal list.
     */
    public List<Domain> getDomains() {
        if (currentDomain != null) {
            addCurrentDomain();
        }

        return domains;
    }
}
