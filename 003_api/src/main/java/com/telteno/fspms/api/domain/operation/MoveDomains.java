/*
 * Describes a request to move domains, keyed by the id of the new parent, with an array of the ids
 * of the domains to move there. An instance comes either from a caller's map or from the Builder,
 * where domain(...) or host(...) selects a domain and moveTo(...) files its id under a parent. The
 * stored map is read-only, and getDomainIds reports both the parent ids and the moved ids.
 */
package com.telteno.fspms.api.domain.operation;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.Host;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class MoveDomains implements DomainReference, Serializable {

    private static final long serialVersionUID = 2885792273715195475L;

    private final Map<Long, long[]> newParentDomainIdsToDomainIds;

    public MoveDomains(Map<Long, long[]> newParentDomainIdsToDomainIds) {
        // The copy is a LinkedHashMap, so it keeps the caller's key order. Each array is cloned,
        // so later writes to the caller's arrays do not show here.
        this.newParentDomainIdsToDomainIds = Collections.unmodifiableMap(createDefensiveCopy(newParentDomainIdsToDomainIds));
    }

    private MoveDomains(Builder builder) {
        // The builder's boxed id lists are unboxed into long arrays, and Collectors.toMap gathers
        // them into a new map that is then wrapped read-only.
        newParentDomainIdsToDomainIds = Collections.unmodifiableMap(
                builder.newParentDomainIdsToDomainIds.entrySet().stream().collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().stream().mapToLong(Long::longValue).toArray()
                ))
        );
    }

    private Map<Long, long[]> createDefensiveCopy(Map<Long, long[]> map) {
        Map<Long, long[]> defensiveCopy = new LinkedHashMap<>(FCollections.getHashMapCapacity(map.size()));
        for (Map.Entry<Long, long[]> entry : map.entrySet()) {
            defensiveCopy.put(entry.getKey(), entry.getValue().clone());
        }
        return defensiveCopy;
    }

    public Map<Long, long[]> getNewParentDomainIdsToDomainIds() {
        return newParentDomainIdsToDomainIds;
    }

    @Override
    public Set<Long> getDomainIds() {
        Set<Long> result = new HashSet<>();
        // Returns a new set holding the parent ids plus every moved id, with duplicates merged.
        // For example, {5:[7,8], 9:[7]} gives {5,9,7,8}.
        result.addAll(newParentDomainIdsToDomainIds.keySet());
        for (long[] ids : newParentDomainIdsToDomainIds.values()) {
            result.addAll(FCollections.asSet(ids));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MoveDomains that = (MoveDomains) o;

        return newParentDomainIdsToDomainIds.equals(that.newParentDomainIdsToDomainIds);
    }

    @Override
    public int hashCode() {
        return newParentDomainIdsToDomainIds.hashCode();
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    public static final class Builder {

        public static Builder domainsToMove() {
            return new Builder();
        }

        private final Map<Long, List<Long>> newParentDomainIdsToDomainIds = new HashMap<>();

        /**
         * moveTo dereferences this field, so domain or host must be called before any moveTo.
         */
        private Domain currentDomain;

        private Builder() {}

        public Builder domain(Domain domain) {
            currentDomain = domain;
            return this;
        }

        public Builder host(Host host) {
            return domain(host);
        }

        public Builder moveTo(Long parentId) {
            // Ids are appended in call order. Moving the same domain twice under one parent stores
            // its id twice.
            newParentDomainIdsToDomainIds.computeIfAbsent(parentId, id -> new ArrayList<>()).add(currentDomain.getId());
            return this;
        }

        public Builder moveTo(Domain parent) {
            // Uses the parent's id, so it feeds the same list as moveTo(Long) with that id.
            moveTo(parent.getId());
            return this;
        }

        public boolean isNotEmpty() {
            return !newParentDomainIdsToDomainIds.isEmpty();
        }

        public MoveDomains build() {
            return new MoveDomains(this);
        }
    }
}
