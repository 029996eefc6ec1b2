/*
 * Describes one column of a policy table: a name, an oid, a setting type and optional choices and
 * range, created through the nested Builder and compared by all five values. The constructor
 * requires oid and type, takes the optional fields as given, and passes the name through a
 * null-to-empty normalisation. Builder.but and samePolicyTableColumnAs each start a fresh builder
 * holding the same values, so a variant can be built without touching the original.
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class PolicyTableColumn implements Serializable
{
    private static final long serialVersionUID = -4509926086965052068L;

    private final String name;
    private final String oid;
    private final PolicySettingType type;
    private final List<PolicyChoice> choices;
    private final PolicyRange range;


    private PolicyTableColumn(Builder builder)
    {
        this.name = StringUtils.normalizeNullToEmpty(builder.name);
        // A missing oid or type makes build throw NullPointerException; choices and range stay
        // null when unset, so callers of their getters must allow null.
        this.oid = Objects.requireNonNull(builder.oid);
        this.type = Objects.requireNonNull(builder.type);
        // The choices list is stored as passed, not copied, so later changes to that list show
        // through this column.
        this.choices = builder.choices;
        this.range = builder.range;
    }


    public String getName()
    {
        return name;
    }


    public String getOid()
    {
        return oid;
    }


    public PolicySettingType getType()
    {
        return type;
    }


    public List<PolicyChoice> getPolicyChoices()
    {
        return choices;
    }


    public PolicyRange getRange()
    {
        return range;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PolicyTableColumn)) {
            return false;
        }
        PolicyTableColumn that = (PolicyTableColumn) o;
        return Objects.equals(name, that.name)
                && Objects.equals(oid, that.oid)
                && type == that.type
                && Objects.equals(choices, that.choices)
                && Objects.equals(range, that.range);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, only in a different order, which keeps
        // equal columns with equal hashes.
        return Objects.hash(oid, name, type, choices, range);
    }

    @Override
    public String toString()
    {
        return ObjectUtils.reflectionToString(this);
    }

    public static class Builder
    {
        private String name;
        private String oid;
        private PolicySettingType type;
        private List<PolicyChoice> choices;
        private PolicyRange range;

        public static Builder policyTableColumn()
        {
            return new Builder();
        }

        public static Builder samePolicyTableColumnAs(PolicyTableColumn that){
            return policyTableColumn()
                    .name(that.name)
                    .oid(that.oid)
                    .type(that.type)
                    .choices(that.choices)
                    .range(that.range);
        }

        private Builder()
        {
        }


        public Builder name(String name)
        {
            this.name = name;
            return this;
        }


        public Builder oid(String oid)
        {
            this.oid = oid;
            return this;
        }


        public Builder type(PolicySettingType type)
        {
            this.type = type;
            return this;
        }


        public Builder choices(List<PolicyChoice> choices)
        {
            this.choices = choices;
            return this;
        }

        public Builder choices(PolicyChoice ... choices)
        {
            // Arrays.asList gives a fixed-size list backed by the argument array; calling with no
            // arguments gives an empty list rather than null.
            this.choices = Arrays.asList(choices);
            return this;
        }


        public Builder range(PolicyRange range)
        {
            this.range = range;
            return this;
        }


        /**
         * Returns a new builder with this builder's current values, so one partly filled builder
         * can seed several columns that differ in a field or two.
         */
        public Builder but()
        {
            return policyTableColumn()
                    .name(name)
                    .oid(oid)
                    .type(type)
                    .choices(choices)
                    .range(range);
        }


        public PolicyTableColumn build()
        {
            return new PolicyTableColumn(this);
        }
    }
}
