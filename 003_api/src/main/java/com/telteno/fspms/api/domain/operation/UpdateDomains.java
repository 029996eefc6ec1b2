/*
 * Holds a collection of domains to be updated and reports their ids as a set. It has no builder,
 * and equality, hashing and getDomains all go through the collection exactly as it was passed in.
 */
package com.telteno.fspms.api.domain.operation;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.fspms.api.domain.Domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class UpdateDomains implements DomainReference, Serializable {

    private static final long serialVersionUID = -4379930548799208700L;

    private final Collection<? extends Domain> domains;

    public UpdateDomains(Collection<? extends Domain> domains) {
        // Stored as passed, without copying, so later changes to the caller's collection show
        // through every method here.
        this.domains = domains;
    }

    public Collection<? extends Domain> getDomains() {
        // Returns a new read-only view on each call; it still reflects the stored collection.
        return Collections.unmodifiableCollection(domains);
    }

    @Override
    public Set<Long> getDomainIds() {
        // Ids go into a set, so two domains with the same id give one entry.
        Set<Long> result = new HashSet<>();
        for (Domain domain : domains) {
            result.add(domain.getId());
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpdateDomains that = (UpdateDomains) o;

        return domains.equals(that.domains);
    }

    @Override
    public int hashCode() {
        return domains.hashCode();
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
