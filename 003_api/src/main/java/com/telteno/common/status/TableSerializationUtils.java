package com.telteno.common.status;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Status tables are stored as status values holding a JSON array of rows, each row an array of
 * strings.
 */
public final class TableSerializationUtils {

    /**
     * A configured ObjectMapper is thread-safe for reading and writing, so one instance is shared.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private TableSerializationUtils() {
    }

    public static String tableToJson(List<String[]> table) {
        try {
            // Example: rows ["a","b"] and ["c"] give [["a","b"],["c"]]; a null cell becomes JSON
            // null.
            return MAPPER.writeValueAsString(table);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot serialize status table", e);
        }
    }

    /**
     * The values plus every table serialized under its oid; a null table gives a null value.
     */
    public static Map<String, String> joinStatusInfo(Map<String, String> oidToValueMap, Map<String, List<String[]>> oidToTableMap) {
        final Map<String, String> statusInfo = new HashMap<>(oidToValueMap);
        // A table oid that is also a value oid overwrites that value. The HashMap accepts the null
        // values.
        oidToTableMap.forEach((oid, table) -> statusInfo.put(oid, table != null ? tableToJson(table) : null));
        return statusInfo;
    }
}
