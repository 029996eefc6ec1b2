package NortaZo.TelteNo.policy.impl;

import NortaZo.TelteNo.mib.MIBLeaf;

import java.util.Objects;

/**
 * A typed SNMP value with an optional display label and the restriction it was set with. A value
 * that does not fit its type is kept but reported by isValid.
 */
public class SnmpVar implements ExtendedVar {
    private static final long serialVersionUID = -6025391311216283551L;

    private int type;
    private String value;
    private String visibleValue;
    private PolicyRestriction policyRestriction;

    protected SnmpVar(int type, String value, PolicyRestriction policyRestriction, String visibleValue) {
        this.type = type;
        this.value = value;
        this.policyRestriction = policyRestriction;
        this.visibleValue = visibleValue;
    }

    public static SnmpVar createSnmpVar(int type, String value, PolicyRestriction restriction) {
        return createSnmpVar(type, value, restriction, null);
    }

    public static SnmpVar createSnmpVar(int type, String value, PolicyRestriction restriction, String visibleValue) {
        // Only STRING gets its own class. Because equals compares classes, a STRING value never
        // equals a plain SnmpVar with the same fields.
        return type == SnmpVarTypes.STRING
                ? new SnmpString(value, restriction, visibleValue)
                : new SnmpVar(type, value, restriction, visibleValue);
    }

    public static SnmpVar createSnmpVar(MIBLeaf leaf, String value, PolicyRestriction restriction) {
        return createSnmpVar(leaf.getType(), value, restriction, null);
    }

    public static SnmpVar createSnmpVar(MIBLeaf leaf, String value, PolicyRestriction restriction, String visibleValue) {
        return createSnmpVar(leaf.getType(), value, restriction, visibleValue);
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getVisibleValue() {
        return visibleValue;
    }

    public PolicyRestriction getPolicyRestriction() {
        return policyRestriction;
    }

    /**
     * Whether the value has the syntax of its type or is one of the items of its choice restriction
     * (boolean settings offer "true" and "false" as integer-typed choices).
     */
    public boolean isValid() {
        // The type syntax is checked first. Failing that, a choice item is still valid even if its
        // text does not fit the type.
        return SnmpVarTypes.isValidValue(type, value)
                || (policyRestriction instanceof PolicyChoice && policyRestriction.isAcceptable(value));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a SnmpString never equals a SnmpVar.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SnmpVar that = (SnmpVar) o;
        return type == that.type && Objects.equals(value, that.value)
                && Objects.equals(visibleValue, that.visibleValue)
                && Objects.equals(policyRestriction, that.policyRestriction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value, visibleValue, policyRestriction);
    }

    /**
     * The display label if there is one, otherwise the value in its normal text form (integers
     * without leading zeros or sign, for example "+007" gives "7").
     */
    @Override
    public String toString() {
        if (visibleValue != null) {
            // The display label takes precedence over the value.
            return visibleValue;
        }
        if (value == null) {
            return "";
        }
        if (SnmpVarTypes.isIntegerType(type)) {
            // Integer text that does not parse is returned as stored.
            Long number = SnmpVarTypes.parseLong(value);
            if (number != null) {
                return number.toString();
            }
        }
        return value;
    }
}
