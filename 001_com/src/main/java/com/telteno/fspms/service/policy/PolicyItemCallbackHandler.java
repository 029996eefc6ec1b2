/*
 * Folds rows read from a policy table into one PolicyItem per OID string for a target domain. A
 * row from any domain other than the target marks its item inherited. The value of an item stored
 * earlier for the same OID becomes the inherited value of the item that replaces it. Empty rows
 * can overwrite or mark the stored item using the previous* fields, so results depend on the order
 * in which rows arrive.
 */
package com.telteno.fspms.service.policy;

import com.telteno.fspms.api.policy.PolicyItem;
import com.telteno.fspms.users.BuiltinUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.springframework.jdbc.core.RowCallbackHandler;

public class PolicyItemCallbackHandler<V> implements RowCallbackHandler {

    private final long domainId;
    private final String policyFieldName;
    private final BidiMap<Integer, String> oidDictionary;
    /**
     * Keyed by the OID string looked up in the dictionary; getPolicyItems returns this live map,
     * not a copy.
     */
    private final Map<String, PolicyItem<V>> policyItems = new HashMap<>();

    private PolicyItem<V> previousItem;
    /**
     * The -1 values stand for no non-empty row seen yet.
     */
    private int previousOidId = -1;
    private long previousDomainId = -1;

    public PolicyItemCallbackHandler(long domainId, String policyFieldName, BidiMap<Integer, String> oidDictionary) {
        this.domainId = domainId;
        this.policyFieldName = policyFieldName;
        this.oidDictionary = oidDictionary;
    }

    public Map<String, PolicyItem<V>> getPolicyItems() {
        return policyItems;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        long ascendantDomainId = rs.getLong("domain_id");
        int oidId = rs.getInt("oid_id");
        String oidString = oidDictionary.get(oidId);

        PolicyItem<V> newPolicyItem = newItem(rs);

        if (!isEmptyItem(newPolicyItem)) {
            previousDomainId = ascendantDomainId;
            previousOidId = oidId;
            // Captured before the put below, so it is the item stored before this row. Example,
            // target domain 5, OID x: a row from domain 1 with value a stores an inherited item
            // with inherited value a; a following row from domain 5 with value b stores value b,
            // not inherited, with inherited value a.
            previousItem = policyItems.get(oidString);

            PolicyItem.Builder<V> policyItem = newBuilder().from(newPolicyItem)
                    .setInherited(ascendantDomainId != domainId);

            if (previousOidId == oidId) {
                if (previousItem != null) {
                    policyItem = policyItem.setInheritedValue(previousItem.getValue());
                } else if (ascendantDomainId != domainId) {
                    policyItem = policyItem.setInheritedValue(newPolicyItem.getValue());
                }
            }

            policyItems.put(oidString, policyItem.build());
        } else if (previousOidId == oidId) {
            if (previousItem != null) {
                // The item stored before that last non-empty row replaces the entry, marked
                // inherited and changed, with its own value as inherited value.
                policyItems.put(oidString, newBuilder().from(previousItem)
                        .setInherited(true)
                        .setInheritedValue(previousItem.getValue())
                        .setChanged(true)
                        .build());
            } else if (previousDomainId == ascendantDomainId) {
                // With no earlier item, an empty row from the same domain as the last non-empty
                // row is stored as an inherited, empty item.
                policyItems.put(oidString, newBuilder().from(newPolicyItem)
                        .setInherited(true)
                        .build());
            }
        }
    }

    private PolicyItem.Builder<V> newBuilder() {
        return PolicyItem.Builder.policyItem();
    }

    private PolicyItem<V> newItem(ResultSet rs) throws SQLException {
        PolicyItem.Builder<V> builder = newBuilder();
        // Changed is true only for a row of the target domain written by a user other than the
        // built-in FSPMS user.
        builder .setValue(getValue(rs))
                .setDomainPath(rs.getString("node_path"))
                .setChanged(rs.getLong("user_id") != BuiltinUser.FSPMS.getUserId()
                        && rs.getLong("domain_id") == domainId);

        return builder.build();
    }

    /**
     * Gets item value from result set. Field name specified in constructor is used.
     * @param rs result set
     * @return item value
     * @throws SQLException database error
     */
    @SuppressWarnings("unchecked")
    protected V getValue(ResultSet rs) throws SQLException {
        // Erasure makes this cast unchecked, so a column of the wrong type fails with
        // ClassCastException where the value is used, not here.
        return (V) rs.getObject(policyFieldName);
    }

    /**
     * Checks if item does not really exist or is empty.
     * Only the value field is checked.
     * @param item item to check
     * @return true if item is either not exists or empty, false otherwise
     */
    protected boolean isEmptyItem(PolicyItem<V> item) {
        // Subclasses may override this; here a null value alone makes a row empty.
        return item.getValue() == null;
    }
}
