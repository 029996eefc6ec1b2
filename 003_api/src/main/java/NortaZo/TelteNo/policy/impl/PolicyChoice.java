package NortaZo.TelteNo.policy.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Restriction to a fixed set of values. Items are kept in the given order, keyed by their raw
 * value; a later item with the same value replaces the earlier one.
 */
public class PolicyChoice extends PolicyRestriction {
    private static final long serialVersionUID = 7311520532791834006L;

    private final LinkedHashMap<String, SnmpVar> valueToChoiceItem = new LinkedHashMap<>();

    public PolicyChoice(SnmpVar[] items, boolean isFinal) {
        super(isFinal);
        for (SnmpVar item : items) {
            // LinkedHashMap keeps first-insertion order, so a duplicate value keeps its earlier
            // position but stores the later item.
            valueToChoiceItem.put(item.getValue(), item);
        }
    }

    public PolicyChoice(boolean isFinal, SnmpVar... items) {
        this(items, isFinal);
    }

    public Map<String, SnmpVar> getValueToChoiceItemMap() {
        return Collections.unmodifiableMap(valueToChoiceItem);
    }

    public int size() {
        return valueToChoiceItem.size();
    }

    /**
     * An empty choice is incorrect; integer items fit any integer type, other items only their own
     * type.
     */
    @Override
    public boolean isCorrect(int type) {
        if (valueToChoiceItem.isEmpty()) {
            return false;
        }
        for (SnmpVar item : valueToChoiceItem.values()) {
            boolean sameKind = item.getType() == type
                    || (SnmpVarTypes.isIntegerType(item.getType()) && SnmpVarTypes.isIntegerType(type));
            if (!sameKind) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isAcceptable(String value) {
        // Matches the raw value exactly, not the visible label.
        return value != null && valueToChoiceItem.containsKey(value);
    }

    @Override
    PolicyRestriction intersect(PolicyRestriction other) {
        // Keeps this choice's items in order and drops those the other rejects. The result can be
        // empty, and isCorrect then reports it as incorrect.
        return new PolicyChoice(valueToChoiceItem.values().stream()
                .filter(item -> other.isAcceptable(item.getValue()))
                .toArray(SnmpVar[]::new), isFinal() || other.isFinal());
    }

    @Override
    PolicyRestriction withFinal(boolean newFinal) {
        return new PolicyChoice(valueToChoiceItem.values().toArray(new SnmpVar[0]), newFinal);
    }

    @Override
    public boolean equals(Object o) {
        // super.equals has already checked the exact class, so the cast cannot fail.
        return super.equals(o) && valueToChoiceItem.equals(((PolicyChoice) o).valueToChoiceItem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), valueToChoiceItem);
    }

    @Override
    public String toString() {
        return valueToChoiceItem.values().toString();
    }
}
