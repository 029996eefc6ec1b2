@file:JvmName("SettingChangesKt")

package com.telteno.fspms.api.policy.changes

import com.telteno.fspms.api.domain.Domain
import com.telteno.fspms.api.policy.PolicyTableRow
import com.telteno.fspms.api.policy.SettingNote

/**
 * Returns the table rows of the given setting for the given domain.
 */
fun Map<String, SettingChanges>.getTableRows(oid: String, domain: Domain)
        : Map<String, List<String>?>? {
    return this[oid]?.getRows(domain)
}

/**
 * Returns the desired table row value.
 */
fun Map<String, SettingChanges>.getTableRowValues(
        oid: String,
        domain: Domain,
        indexValue: String)
        : List<String>? {
    // The index value is converted to a row ID first, since rows are keyed by that ID.
    return this[oid]?.getRows(domain)?.get(PolicyTableRow.getPolicyRowId(indexValue))
}

/**
 * Returns the table rows' values.
 */
fun Map<String, SettingChanges>.getTableRowValues(
        oid: String,
        domain: Domain)
        : List<List<String>?>? {
    // Row keys are dropped; the order follows the iteration order of the stored map.
    return this[oid]?.getRows(domain)?.map { it.value }
}

/**
 * Returns the setting value.
 */
fun Map<String, SettingChanges>.getSettingValue(
        oid: String,
        domain: Domain)
        : String? {
    return this[oid]?.getValue(domain)
}

/**
 * Retrieve locked on client info from the given changes.
 * Returns a [Boolean] or *null* if no value is defined.
 */
fun Map<String, SettingChanges>.getLockOnClient(
        oid: String,
        domain: Domain)
        : Boolean? {
    return this[oid]?.getLockOnClient(domain)
}

/**
 * Retrieve the note from the given changes.
 */
fun Map<String, SettingChanges>.getNote(
        oid: String,
        domain: Domain)
        : SettingNote? {
    return this[oid]?.getNote(domain)
}

/**
 * Returns **true** if the given change value has
 * been cleared (/removed), **false** if not.
 */
fun Map<String, SettingChanges>.isValueCleared(
        oid: String,
        domain: Domain)
        : Boolean {
    val settingChanges = this[oid]
    // Cleared means the domain ID is present with a null value; an absent key means no change, so
    // this returns false.
    return settingChanges?.values?.containsKey(domain.id) == true && getSettingValue(oid, domain) == null
}

/**
 * Returns **true** if the given change lockOnClient value has
 * been cleared (/removed), **false** if not.
 */
fun Map<String, SettingChanges>.isLockOnClientCleared(
        oid: String,
        domain: Domain)
        : Boolean {
    val settingChanges = this[oid]
    // Same key-present-but-null rule as isValueCleared, applied to lockedOnClient.
    return settingChanges?.lockedOnClient?.containsKey(domain.id) == true && getLockOnClient(oid, domain) == null
}

/**
 * Returns **true** if the given change note has
 * been cleared (/removed), **false** if not.
 */
fun Map<String, SettingChanges>.isNoteCleared(
        oid: String,
        domain: Domain)
        : Boolean {
    val settingChanges = this[oid]
    // Same key-present-but-null rule as isValueCleared, applied to notes.
    return settingChanges?.notes?.containsKey(domain.id) == true && getNote(oid, domain) == null
}

/**
 * Returns **true** if the given change table row has
 * been cleared (/removed), **false** if not.
 */
fun Map<String, SettingChanges>.isRowCleared(oid: String,
                                             domain: Domain,
                                             indexValue: String)
        : Boolean {
    // Row maps are keyed by the policy row ID derived from the index value, not by the raw index
    // value.
    val id = PolicyTableRow.getPolicyRowId(indexValue)
    val rows = this[oid]?.rows?.get(domain.id)
    // A row is cleared only if its key exists with a null list; a missing row is unchanged.
    return rows != null && rows.containsKey(id) && rows[id] == null
}
