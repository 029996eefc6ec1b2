/*
 * Carries per-host counter strings keyed by host id; any value may be null.
 */
package com.telteno.fspms.api.policy

data class PolicyCountersUpdatedEvent(val hostIdToCounter: Map<Long, String?>)
