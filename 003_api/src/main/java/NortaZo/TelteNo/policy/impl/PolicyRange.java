/*
 * Holds an inclusive long range that accepts integer text within its bounds. Intersecting narrows
 * it to the overlap, passes the work to a choice, or keeps the range, always as a new object with
 * the combined final flag.
 */
package NortaZo.TelteNo.policy.impl;

import java.util.Objects;

/**
 * Inclusive numeric range of an integer value.
 */
public class PolicyRange extends PolicyRestriction {
    private static final long serialVersionUID = -2311617722430453287L;

    private final long lower;
    private final long higher;

    public PolicyRange(long lower, long higher, boolean isFinal) {
        super(isFinal);
        this.lower = lower;
        this.higher = higher;
    }

    public long getLongLower() {
        return lower;
    }

    public long getLongHigher() {
        return higher;
    }

    /**
     * Only integer types can be ranged, and an empty range is incorrect.
     */
    @Override
    public boolean isCorrect(int type) {
        return SnmpVarTypes.isIntegerType(type) && lower <= higher;
    }

    @Override
    public boolean isAcceptable(String value) {
        // The text is trimmed and parsed as a long, so " 7 " passes 1..10 while "7a" or null is
        // rejected.
        Long number = value == null ? null : SnmpVarTypes.parseLong(value);
        return number != null && number >= lower && number <= higher;
    }

    @Override
    PolicyRestriction intersect(PolicyRestriction other) {
        boolean newFinal = isFinal() || other.isFinal();
        if (other instanceof PolicyRange) {
            PolicyRange range = (PolicyRange) other;
            // The overlap can be empty: 1..5 with 8..10 gives 8..5, which isCorrect then reports
            // as incorrect.
            return new PolicyRange(Math.max(lower, range.lower), Math.min(higher, range.higher), newFinal);
        }
        if (other instanceof PolicyChoice) {
            // The choice keeps only the items this range accepts, so choice {3, 12} with 1..10
            // gives {3}.
            return other.intersect(this);
        }
        // Any other restriction narrows nothing, so the range stays as it is and only the final
        // flag is combined.
        return withFinal(newFinal);
    }

    @Override
    PolicyRestriction withFinal(boolean newFinal) {
        return new PolicyRange(lower, higher, newFinal);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // super.equals has already checked that o has exactly this class.
        PolicyRange that = (PolicyRange) o;
        return lower == that.lower && higher == that.higher;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), lower, higher);
    }

    @Override
    public String toString() {
        return lower + ".." + higher;
    }
}
