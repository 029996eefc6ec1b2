/*
 * Holds one policy value together with its inherited value, its changed and inherited flags and
 * the path of the domain it belongs to. It is an immutable, serializable object created through a
 * fluent Builder. The domain ID is not stored but parsed from the path on each call. Equality and
 * hashing cover all five fields.
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.account.NodePathUtils;
import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;
import java.util.Objects;

public class PolicyItem<V> implements Serializable {
    private static final long serialVersionUID = 2185952157018040354L;
    private final V value;
    private final V inheritedValue;
    private final boolean changed;
    private final boolean inherited;
    private final String domainPath;

    protected PolicyItem(final PolicyItem.Builder<V> builder) {
        value = builder.value;
        changed = builder.changed;
        inherited = builder.inherited;
        inheritedValue = builder.inheritedValue;
        domainPath = builder.domainPath;
    }

    public V getValue() {
        return value;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isInherited() {
        return inherited;
    }

    public V getInheritedValue() {
        return inheritedValue;
    }

    public String getDomainPath() {
        return domainPath;
    }

    /**
     * Computed from domainPath by NodePathUtils.extractNodeId on every call, so it reflects
     * whatever path the builder was given.
     */
    public long getDomainId() {
        return NodePathUtils.extractNodeId(domainPath);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a PolicyItem never equals an instance of a
        // subclass, even one with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        final PolicyItem<?> that = (PolicyItem<?>) o;
        return changed == that.changed
                && inherited == that.inherited
                && Objects.equals(value, that.value)
                && Objects.equals(inheritedValue, that.inheritedValue)
                && Objects.equals(domainPath, that.domainPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, inheritedValue, changed, inherited, domainPath);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    /**
     * Has a protected constructor so subclasses can extend it. Both flags default to false, and
     * the value, inherited value and path default to null.
     */
    public static class Builder<V> {
        private V value;
        private V inheritedValue;
        private boolean changed = false;
        private boolean inherited;
        private String domainPath;

        public static <V1> Builder<V1> policyItem() {
            return new Builder<>();
        }

        public static <V1> Builder<V1> policyItem(final V1 value) {
            return new Builder<V1>().setValue(value);
        }

        /**
         * Sets value and domain path together; for example, policyItem(v, path).build() gives an
         * item with both flags false.
         */
        public static <V1> Builder<V1> policyItem(final V1 value, final String domainPath) {
            return new Builder<V1>().setValue(value).setDomainPath(domainPath);
        }

        protected Builder() {
        }

        public PolicyItem.Builder<V> setValue(final V value) {
            this.value = value;
            return this;
        }

        public PolicyItem.Builder<V> setInheritedValue(final V value) {
            this.inheritedValue = value;
            return this;
        }

        public PolicyItem.Builder<V> setChanged(final boolean changed) {
            this.changed = changed;
            return this;
        }

        public PolicyItem.Builder<V> setInherited(final boolean inherited) {
            this.inherited = inherited;
            return this;
        }

        public PolicyItem.Builder<V> setDomainPath(final String domainPath) {
            this.domainPath = domainPath;
            return this;
        }

        /**
         * Copies all five fields of an existing item, so later setters change only what differs.
         * The generic type must match the item's.
         */
        public PolicyItem.Builder<V> from(final PolicyItem<V> that) {
            value = that.getValue();
            setInheritedValue(that.getInheritedValue());
            setInherited(that.isInherited());
            setChanged(that.isChanged());
            setDomainPath(that.getDomainPath());
            return this;
        }

        /**
         * Each call creates a new item from the builder's current state, so one builder can
         * produce several items.
         */
        public PolicyItem<V> build() {
            return new PolicyItem<>(this);
        }
    }
}
