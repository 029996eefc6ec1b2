/*
 * Records table-row edits for auditing under the name "tableRow", with old and new values rendered
 * as quoted lists.
 */
package com.telteno.fspms.service.policy;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.json.util.JsonUtils;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.stream.Collectors;

public class TableRowAuditCollector extends PolicyAuditCollector {

    public TableRowAuditCollector() {
        super("tableRow");
    }

    /**
     * A null oldValue is shown as "non-existent" and a null newValue as "deleted". The other
     * entries go into ImmutableMap.of, which rejects null values.
     */
    public void addTableRowChange(final long domainId, final String oid, final String oldValue, final String newValue, final String rowId) {
        auditValueChange(ImmutableMap.of("domainId", domainId, "OID", oid, "rowId", rowId,
                "oldValue", formatJsonList(oldValue, "non-existent"), "newValue", formatJsonList(newValue, "deleted")));
    }

    /**
     * Example: the JSON string '["a",null]' becomes "['a', 'null']". Text that fails to parse as a
     * JSON list of strings is returned unchanged.
     */
    private String formatJsonList(final String jsonList, final String nullValue) {
        if (jsonList == null) {
            return nullValue;
        } else {
            try {
                final List<String> strings = JsonUtils.fromJsonToListOfStrings(jsonList);
                return "[" + strings.stream().map(s -> s != null ? s : "null").map(s -> "'" + s + "'").collect(Collectors.joining(", ")) + "]";
            } catch (final JsonParseException | JsonMappingException e) {
                return jsonList;
            }
        }
    }

}
