package com.telteno.fspms.api.policy;

/*
 * Keeps the wrapped effective policies structure accessible.
 */
public class EffectivePoliciesWrapper {
    /**
     * Subclasses read this field directly; it may be null because the constructor does not check
     * it.
     */
    protected final EffectivePolicies effectivePolicies;

    public EffectivePoliciesWrapper(EffectivePolicies effectivePolicies) {
        this.effectivePolicies = effectivePolicies;
    }

    /*
     * Returns the wrapped EffectivePolicies, which keeps defaults and choice source cache.
     * */
    public EffectivePolicies getEffectivePolicies() {
        return effectivePolicies;
    }
}
