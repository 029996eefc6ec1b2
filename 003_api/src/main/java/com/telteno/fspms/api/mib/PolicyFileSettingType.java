package com.telteno.fspms.api.mib;

import NortaZo.TelteNo.policy.impl.SnmpVarTypes;

import java.nio.charset.StandardCharsets;

import org.springframework.core.io.buffer.DataBuffer;

/**
 * Value types of policy files. The constants are in the order of the MIB leaf type codes
 * (SnmpVarTypes), so values()[leaf.getType()] gives the type of a leaf. String types are written
 * length-prefixed ("length:bytes"), NULL writes no value.
 */
public enum PolicyFileSettingType {
    /**
     * Keep this order. The ordinal must equal the leaf type code for values()[type] lookups.
     */
    INTEGER("Integer", SnmpVarTypes.INTEGER),
    STRING("String", SnmpVarTypes.STRING),
    IP_ADDRESS("IpAddress", SnmpVarTypes.IP_ADDRESS),
    COUNTER("Counter", SnmpVarTypes.COUNTER),
    GAUGE("Gauge", SnmpVarTypes.GAUGE),
    TIME_TICKS("TimeTicks", SnmpVarTypes.TIME_TICKS),
    OPAQUE("Opaque", SnmpVarTypes.OPAQUE),
    NULL("Null", SnmpVarTypes.NULL);

    private final String policyFileName;
    private final int snmpType;
    private final byte[] nameBytes;

    PolicyFileSettingType(String policyFileName, int snmpType) {
        this.policyFileName = policyFileName;
        this.snmpType = snmpType;
        // Encoded once, so writing a type name needs no encoding each time.
        this.nameBytes = policyFileName.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The type for a name written in a policy file, or null for an unknown name.
     */
    public static PolicyFileSettingType fromPolicyFileName(String name) {
        for (PolicyFileSettingType type : values()) {
            if (type.policyFileName.equals(name)) {
                return type;
            }
        }
        // Returns null, not an exception, so callers must check. Names are case-sensitive, so
        // "integer" is unknown.
        return null;
    }

    public String getPolicyFileName() {
        return policyFileName;
    }

    public boolean isString() {
        // These three are the types written length-prefixed. NULL writes no value at all.
        return this == STRING || this == IP_ADDRESS || this == OPAQUE;
    }

    public boolean isInteger() {
        return SnmpVarTypes.isIntegerType(snmpType);
    }

    public boolean isValidValue(String value) {
        return SnmpVarTypes.isValidValue(snmpType, value);
    }

    public void addNameBytes(DataBuffer bytes) {
        bytes.write(nameBytes);
    }
}
