/*
 * Fixes the STRING type code on an SnmpVar; the protected no-argument constructor leaves value,
 * restriction and label null.
 */
package NortaZo.TelteNo.policy.impl;

/**
 * A string SNMP value.
 */
public class SnmpString extends SnmpVar {
    private static final long serialVersionUID = 2874962166738126004L;

    public SnmpString(String value, PolicyRestriction policyRestriction, String visibleValue) {
        super(SnmpVarTypes.STRING, value, policyRestriction, visibleValue);
    }

    protected SnmpString() {
        this(null, null, null);
    }
}
