package com.telteno.fspms.service.policy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Collect the results of overrides as {@code oid --> {domain_id, value}+}.
 * <p>
 * When a row with a null {@code valueFieldName} field is processed,
 * remove any entries from the result matching on {@code oid_id,
 * domain_id}. This gives us the ability to process a result set
 * dependent on row ordering.
 * <p>
 * Side-effect: translate {@code oid_id} into {@code oid}.
 */
public class OverrideCallbackHandler<T> implements RowCallbackHandler {
    private final BidiMap<Integer, String> oidDictionary;
    private final String valueFieldName;

    private Map<String, Map<Long, T>> result = new HashMap<>();

    public OverrideCallbackHandler(BidiMap<Integer, String> oidDictionary,
                                   String valueFieldName) {
        this.oidDictionary = oidDictionary;
        this.valueFieldName = valueFieldName;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        String oid = oidDictionary.get(rs.getInt("oid_id"));
        long domainId = rs.getLong("domain_id");

        T value = getValue(rs);

        // Order matters: a null value after a non-null one for the same oid and domain undoes it,
        // and an OID left with no domains is dropped entirely.
        Map<Long, T> valuesByDomain = result.get(oid);

        if (value != null) {
            if (valuesByDomain == null) {
                valuesByDomain = new HashMap<>();
                result.put(oid, valuesByDomain);
            }
            valuesByDomain.put(domainId, value);
        } else if (valuesByDomain != null) {
            valuesByDomain.remove(domainId);
            if (valuesByDomain.isEmpty()) {
                result.remove(oid);
            }
        }
    }

    public Map<String, Map<Long, T>> getResult() {
        return result;
    }

    /**
     * Return the specific value wanted. Decoding/parsing of type
     * is the responsibility of the implementor of the method.
     */
    @SuppressWarnings("unchecked")
    protected T getValue(ResultSet rs) throws SQLException {
        return (T) rs.getObject(valueFieldName);
    }
}
