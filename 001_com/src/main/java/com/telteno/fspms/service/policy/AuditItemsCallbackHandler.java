package com.telteno.fspms.service.policy;

import com.telteno.fspms.api.policy.PolicyAuditItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Get audit items for policies and as a side-effect translate OID IDs to OIDs.
 */
class AuditItemsCallbackHandler implements RowCallbackHandler {
    private final BidiMap<Integer, String> oidDictionary;
    private Map<String, Map<Long, PolicyAuditItem>> auditItems = new HashMap<>();

    AuditItemsCallbackHandler(BidiMap<Integer, String> oidDictionary) {
        this.oidDictionary = oidDictionary;
    }

    /**
     * Map from {@code oid --> {domain_id, audit_item}+}
     * <p>
     * Where {@code audit_item} is {@code {username, timeUpdated}}
     */
    Map<String, Map<Long, PolicyAuditItem>> getAuditItems() {
        return auditItems;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        // An unknown oid_id maps to null and groups under a null key.
        String oid = oidDictionary.get(rs.getInt("oid_id"));
        long domainId = rs.getLong("domain_id");
        String username = rs.getString("username");
        // getLong returns 0 for a SQL NULL time.
        long updateTime = rs.getLong("time");

        auditItems.computeIfAbsent(oid, value -> new HashMap<>())
                .put(domainId, new PolicyAuditItem(username, updateTime));
    }
}
