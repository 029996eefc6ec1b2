/*
 * Carries either a policy counter alone, meaning the policies are not modified, or a full
 * PolicyExport whose own counter is copied in. Callers tell the two cases apart by whether
 * updatedPolicies() is present.
 */
package com.telteno.fspms.api.policy;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class OptionalPolicyExport {

	private final String policyCounter;

	private final PolicyExport policyExport;

	public static OptionalPolicyExport notModifiedPolicies(String policyCounter) {
		return new OptionalPolicyExport(Objects.requireNonNull(policyCounter), null);
	}

	public static OptionalPolicyExport updatedPolicies(PolicyExport policyExport) {
		// A null export throws NullPointerException from the getPolicyCounter call, before
		// requireNonNull is reached.
		return new OptionalPolicyExport(policyExport.getPolicyCounter(), Objects.requireNonNull(policyExport));
	}

	private OptionalPolicyExport(String policyCounter, PolicyExport policyExport) {
		this.policyCounter = policyCounter;
		this.policyExport = policyExport;
	}

	public Optional<PolicyExport> updatedPolicies() {
		return Optional.ofNullable(policyExport);
	}

	public String getPolicyCounter() {
		return policyCounter;
	}

	@Override
	public boolean equals(Object o) {
		// Reflection compares every non-transient field, so two instances are equal only when both
		// counter and export match.
		return EqualsBuilder.reflectionEquals(this, o, false);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, false);
	}
}
