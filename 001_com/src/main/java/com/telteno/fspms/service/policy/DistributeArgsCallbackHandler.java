/*
 * Turns each row of a comparison query into argument arrays for batch INSERT, UPDATE and DELETE
 * statements, which the caller runs after the query. It also records, per domain, which OIDs
 * changed and passes each change to the audit collector. Rows are classified by whether old_item
 * and new_item differ and which side is null.
 */
package com.telteno.fspms.service.policy;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.fspms.users.BuiltinUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Build insert, update and delete argument lists to re-distribute
 * {@code new_items} via policies. Rows where both {@code new_item} and
 * {@code old_item} are set and differ are treated as an update from
 * {@code old_item --> new_item}.
 * <p>
 * Every processed row is also queued for deletion for the given user,
 * whether or not its item changed.
 */
public class DistributeArgsCallbackHandler<T> implements RowCallbackHandler {
    private final long userId;
    private final BidiMap<Integer, String> oidDictionary;
    /**
     * Caller-owned map that processRow adds to. A domain gains an entry only when one of its items
     * changed.
     */
    private final Map<Long, Set<String>> domainIdsToAffectedOidsMap;
    private final PolicyItemAuditCollector auditCollector;
    /**
     * Read through the getters once the query has finished. The getters return these lists
     * themselves, not copies.
     */
    private List<Object[]> insertArgs = new ArrayList<>();
    private List<Object[]> updateArgs = new ArrayList<>();
    private List<Object[]> deleteArgs = new ArrayList<>();

    public DistributeArgsCallbackHandler(
            long userId, BidiMap<Integer, String> oidDictionary, Map<Long, Set<String>> domainIdsToAffectedOidsMap, PolicyItemAuditCollector auditCollector) {
        this.userId = userId;
        this.oidDictionary = oidDictionary;
        this.domainIdsToAffectedOidsMap = domainIdsToAffectedOidsMap;
        this.auditCollector = auditCollector;
    }

    public List<Object[]> getInsertArgs() {
        return insertArgs;
    }

    public List<Object[]> getUpdateArgs() {
        return updateArgs;
    }

    public List<Object[]> getDeleteArgs() {
        return deleteArgs;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void processRow(ResultSet rs) throws SQLException {
        long domainId = rs.getLong("domain_id");
        int oidId = rs.getInt("oid_id");
        T newItem = (T) rs.getObject("new_item");
        T oldItem = (T) rs.getObject("old_item");

        // Example: old null and new 5 adds {5, domain, oid, FSPMS id} to the inserts; old 3 and
        // new 5 adds the same shape to the updates. Old 3 and new null adds {domain, oid, FSPMS
        // id} to the deletes. Equal items skip this block.
        if (ObjectUtils.notEqual(oldItem, newItem)) {
            Object[] args = createArgArray(newItem, domainId, oidId);
            if (oldItem == null) {
                insertArgs.add(args);
            } else if (newItem != null) {
                updateArgs.add(args);
            } else {
                deleteArgs.add(new Object[]{domainId, oidId, BuiltinUser.FSPMS.getUserId()});
            }
            String oid = oidDictionary.get(oidId);
            addAffectedOid(domainId, oid);
            auditCollector.addItemChange(domainId, oid, oldItem, newItem);
        }

        // Queued for the handler's user on every row, changed or not.
        deleteArgs.add(new Object[]{domainId, oidId, userId});
    }

    /**
     * Insert and update share this layout, so both statements must take item, domain_id, oid_id
     * and user id in that order unless a subclass overrides this.
     */
    protected Object[] createArgArray(T newItem, long domainId, int oidId) {
        return new Object[]{newItem, domainId, oidId, BuiltinUser.FSPMS.getUserId()};
    }

    private void addAffectedOid(Long domainId, String oid) {
        domainIdsToAffectedOidsMap.computeIfAbsent(domainId, id -> new HashSet<>()).add(oid);
    }
}
