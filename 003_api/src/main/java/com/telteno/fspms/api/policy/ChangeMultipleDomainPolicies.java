/*
 * Bundles the ChangeDomainPolicies of several domains into one serializable value. The factory
 * copies the given collection into an unmodifiable list, so later changes to the caller's
 * collection do not affect it. apply runs each change against the PolicyService in list order, and
 * getDomainIds reports the domains involved through DomainReference.
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.fspms.api.domain.operation.DomainReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Policy changes of several domains, applied in one call.
 */
public final class ChangeMultipleDomainPolicies implements DomainReference, Serializable {

    private static final long serialVersionUID = -8019273461531652730L;

    public static ChangeMultipleDomainPolicies policiesOf(Collection<ChangeDomainPolicies> changes) {
        return new ChangeMultipleDomainPolicies(changes);
    }

    private final List<ChangeDomainPolicies> changes;

    private ChangeMultipleDomainPolicies(Collection<ChangeDomainPolicies> changes) {
        this.changes = Collections.unmodifiableList(new ArrayList<>(changes));
    }

    /**
     * Applies the domains' changes in the given order; the first failure stops the rest.
     */
    public void apply(PolicyService policyService) {
        changes.forEach(change -> change.apply(policyService));
    }

    @Override
    public Set<Long> getDomainIds() {
        // A LinkedHashSet keeps first-appearance order and drops repeats: changes for domains 5, 3
        // and 5 give [5, 3].
        Set<Long> domainIds = new LinkedHashSet<>();
        changes.forEach(change -> domainIds.add(change.getDomainId()));
        return domainIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChangeMultipleDomainPolicies)) return false;
        // List equality is order-sensitive, so the same changes given in another order are not
        // equal.
        return changes.equals(((ChangeMultipleDomainPolicies) o).changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
