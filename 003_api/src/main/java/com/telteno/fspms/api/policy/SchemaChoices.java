/*
 * Maps MIB OIDs to functions that turn a raw choice value into display text;
 * PolicyUtils.getChoiceValue applies them.
 */
package com.telteno.fspms.api.policy;

import com.telteno.fspms.api.hostmessage.alerts.Alert;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class SchemaChoices {
    private static final Map<String, Function<String, String>> MIB_OID_TO_VALUE_MAPPER = new HashMap<>();
    static {
        MIB_OID_TO_VALUE_MAPPER.put("1.3.6.1.4.1.2213.12.2.115.200.230", Alert::getLocalizedAction);
    }

    /**
     * Returns null when no mapper is registered, and the caller then uses the raw value.
     */
    public static Function<String, String> getChoiceMapper(final String oid) {
        return MIB_OID_TO_VALUE_MAPPER.get(oid);
    }
}
