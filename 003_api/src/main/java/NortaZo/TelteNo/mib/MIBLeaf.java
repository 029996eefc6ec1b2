package NortaZo.TelteNo.mib;

import NortaZo.TelteNo.policy.impl.PolicyRestriction;
import NortaZo.TelteNo.policy.impl.SnmpVar;

/**
 * A setting or a table column: an SNMP-typed value with its default, restriction and display
 * hints.
 */
public class MIBLeaf extends MIBNode {
    private static final long serialVersionUID = 6243937154860457212L;

    /**
     * Display hints of a value.
     */
    public static final int REPRESENTATION_PLAIN = 0;
    public static final int REPRESENTATION_DATE_TIME = 1;
    public static final int REPRESENTATION_DATE = 2;
    public static final int REPRESENTATION_FILE_SIZE = 3;
    public static final int REPRESENTATION_MULTILINE = 4;

    private final int type;
    private final SnmpVar defVal;
    private final PolicyRestriction restriction;
    private final boolean required;
    /**
     * One of the REPRESENTATION_ constants. Any other value makes every representation check
     * false, so the value shows as plain.
     */
    private final int representation;

    public MIBLeaf(long id, String name, int firstVersion, int lastVersion, int type, SnmpVar defVal,
                   PolicyRestriction restriction, boolean required, int representation) {
        super(id, name, firstVersion, lastVersion);
        this.type = type;
        this.defVal = defVal;
        this.restriction = restriction;
        this.required = required;
        this.representation = representation;
    }

    /**
     * The SNMP type code, see SnmpVarTypes.
     */
    public int getType() {
        return type;
    }

    /**
     * The default value, or null; its restriction carries the default final flag.
     */
    public SnmpVar getDefVal() {
        return defVal;
    }

    /**
     * The default value as text, "" when the leaf has none.
     */
    public String getDefaultValue() {
        // Never null: both a missing default and a default whose value is null give "". Row
        // defaults therefore need no null checks.
        return defVal != null && defVal.getValue() != null ? defVal.getValue() : "";
    }

    public PolicyRestriction getRestriction() {
        return restriction;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isDateTime() {
        return representation == REPRESENTATION_DATE_TIME;
    }

    public boolean isDate() {
        return representation == REPRESENTATION_DATE;
    }

    public boolean isFileSize() {
        return representation == REPRESENTATION_FILE_SIZE;
    }

    public boolean hasMultilineRepresentation() {
        return representation == REPRESENTATION_MULTILINE;
    }

    /**
     * The stored value in the form it is shown and edited in: multiline values with their line
     * breaks normalized to "\n", other values unchanged.
     */
    public String getValueVisualRepresentation(String value) {
        if (value != null && hasMultilineRepresentation()) {
            // "\r\n" must be replaced first so it becomes one "\n" rather than two; lone "\r" then
            // becomes "\n". Example: "a\r\nb\rc" gives "a\nb\nc".
            return value.replace("\r\n", "\n").replace('\r', '\n');
        }
        return value;
    }
}
