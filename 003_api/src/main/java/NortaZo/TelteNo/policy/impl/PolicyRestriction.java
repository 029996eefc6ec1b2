package NortaZo.TelteNo.policy.impl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Restriction attached to a policy value. The base class restricts nothing but the final
 * (locked on client) flag; subclasses narrow the accepted values.
 */
public class PolicyRestriction implements Serializable {
    private static final long serialVersionUID = 4081337150266513413L;

    private final boolean isFinal;

    public PolicyRestriction(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public boolean isFinal() {
        return isFinal;
    }

    /**
     * Whether the restriction can be applied to values of the given SNMP type.
     */
    public boolean isCorrect(int type) {
        return true;
    }

    public boolean isAcceptable(String value) {
        return true;
    }

    /**
     * The restriction accepting only values accepted by both; null when both are null. The result
     * is final when either one is.
     */
    public static PolicyRestriction getIntersection(PolicyRestriction first, PolicyRestriction second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // An exact class check: a plain restriction adds only its final flag, so the other's
        // limits are kept unchanged.
        if (first.getClass() == PolicyRestriction.class) {
            return second.withFinal(first.isFinal || second.isFinal);
        }
        // Dispatches on the first argument's subclass; each override handles the other kinds.
        return first.intersect(second);
    }

    /**
     * Intersection with another restriction; only called on subclasses.
     */
    PolicyRestriction intersect(PolicyRestriction other) {
        // Keeps the other's values and combines the final flags.
        return other.withFinal(isFinal || other.isFinal);
    }

    PolicyRestriction withFinal(boolean newFinal) {
        return new PolicyRestriction(newFinal);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class equality, so a plain restriction never equals a subclass with the same flag.
        return o != null && getClass() == o.getClass() && isFinal == ((PolicyRestriction) o).isFinal;
    }

    @Override
    public int hashCode() {
        // The class is part of the hash, to match equals.
        return Objects.hash(getClass(), isFinal);
    }
}
