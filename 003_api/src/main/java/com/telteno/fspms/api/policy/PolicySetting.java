/*
 * Describes one policy setting on top of the base Policy fields: its type, optional choices and
 * range, current and inherited value, inheritance flag and validation result. The value is encoded
 * once at construction into UTF-8 bytes, and its byte length into ASCII decimal, so length and
 * value can be written into a DataBuffer. Instances are immutable and made through a Builder. The
 * Builder can start empty, copy an existing setting, or clone itself with but().
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;

import java.util.List;
import java.util.Objects;

import org.springframework.core.io.buffer.DataBuffer;

public final class PolicySetting extends Policy {
    private static final long serialVersionUID = 1135551946905037974L;
    private final PolicySettingType type;
    private final List<PolicyChoice> choices;
    private final PolicyRange range;
    private final String value;
    private final String inheritedValue;
    private final boolean valueInherited;
    private final PolicyValidationResult validationResult;
    private final transient byte[] valueLengthBytes;
    private final transient byte[] valueBytes;

    /**
     * Throws NullPointerException when type or value is missing. Choices are copied into an
     * unmodifiable list, while a null choice list stays null.
     */
    private PolicySetting(final PolicySetting.Builder builder) {
        super(builder);
        type = Objects.requireNonNull(builder.type);
        choices = builder.choices != null ? FCollections.unmodifiableListCopy(builder.choices) : null;
        range = builder.range;
        value = Objects.requireNonNull(builder.value);
        inheritedValue = builder.inheritedValue;
        valueInherited = builder.valueInherited;
        validationResult = builder.validationResult;

        // The length is the UTF-8 byte count, not the character count: a value of one 'é' gives
        // two value bytes and the length text "2".
        valueBytes = StringUtils.getUtf8Bytes(value);
        valueLengthBytes = StringUtils.getAsciiBytes(Integer.toString(valueBytes.length));
    }

    public String getInheritedValue() {
        return inheritedValue;
    }

    public PolicyValidationResult getValidationResult() {
        return validationResult;
    }

    public PolicySettingType getType() {
        return type;
    }

    public List<PolicyChoice> getPolicyChoices() {
        return choices;
    }

    public PolicyRange getRange() {
        return range;
    }

    public String getValue() {
        return value;
    }

    public boolean isValueInherited() {
        return valueInherited;
    }

    /**
     * Writes the length text computed at construction, which matches the bytes addValueBytes
     * writes.
     */
    public void addValueLengthBytes(final DataBuffer bytes) {
        bytes.write(valueLengthBytes);
    }

    public void addValueBytes(final DataBuffer bytes) {
        bytes.write(valueBytes);
    }

    /**
     * inheritedValue takes no part in equality or hashing, so two settings that differ only there
     * are equal. validationResult is compared by reference.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicySetting)) return false;
        if (!super.equals(o)) return false;
        final PolicySetting that = (PolicySetting) o;
        return valueInherited == that.valueInherited
                && type == that.type
                && Objects.equals(choices, that.choices)
                && Objects.equals(range, that.range)
                && Objects.equals(value, that.value)
                && validationResult == that.validationResult;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), type, choices, range, value, valueInherited, validationResult);
    }

    /**
     * Extends the generic Policy builder, which supplies the base fields, such as name and OID,
     * that but() reads.
     */
    public static class Builder
            extends Policy.Builder<PolicySetting.Builder, PolicySetting> {
        private PolicySettingType type;
        private List<PolicyChoice> choices;
        private PolicyRange range;
        private String value;
        private boolean valueInherited;
        private PolicyValidationResult validationResult;
        private String inheritedValue;

        public static PolicySetting.Builder policySetting() {
            return new PolicySetting.Builder();
        }

        public static PolicySetting.Builder samePolicySettingAs(final PolicySetting setting) {
            return new PolicySetting.Builder(setting);
        }

        private Builder() {
        }

        /**
         * Copies every field of an existing setting, including the base fields through the super
         * constructor. The choice list is taken by reference from the setting.
         */
        private Builder(final PolicySetting setting) {
            super(setting);
            type = setting.type;
            choices = setting.choices;
            range = setting.range;
            value = setting.value;
            inheritedValue = setting.inheritedValue;
            valueInherited = setting.valueInherited;
            validationResult = setting.validationResult;
        }

        public PolicySetting.Builder type(final PolicySettingType type) {
            this.type = type;
            return this;
        }


        public PolicySetting.Builder choices(final List<PolicyChoice> choices) {
            this.choices = choices;
            return this;
        }

        public PolicySetting.Builder range(final PolicyRange range) {
            this.range = range;
            return this;
        }

        public PolicySetting.Builder value(final String value) {
            this.value = value;
            return this;
        }

        public PolicySetting.Builder valueInherited(final boolean valueInherited) {
            this.valueInherited = valueInherited;
            return this;
        }

        public PolicySetting.Builder validationResult(final PolicyValidationResult validationResult) {
            this.validationResult = validationResult;
            return this;
        }

        /**
         * Starts a new builder carrying this builder's current base and setting fields, so
         * variants can be built without changing this builder.
         */
        public PolicySetting.Builder but() {
            return policySetting().name(name)
                                  .oid(oid)
                                  .changed(changed)
                                  .lockedOnClient(lockedOnClient)
                                  .lockedOnClientInherited(lockedOnClientInherited)
                                  .lockedOnClientChanged(lockedOnClientChanged)
                                  .type(type)
                                  .choices(choices)
                                  .range(range)
                                  .value(value)
                                  .inheritedValue(inheritedValue)
                                  .valueInherited(valueInherited)
                                  .validationResult(validationResult);
        }

        /**
         * The constructor validates and encodes the value, so a missing type or value fails here.
         */
        @Override
        public PolicySetting build() {
            return new PolicySetting(this);
        }

        /**
         * Sets the value reported as inherited; it is stored but ignored by equals and hashCode.
         */
        public PolicySetting.Builder inheritedValue(final String originalValue) {
            this.inheritedValue = originalValue;
            return this;
        }
    }
}
