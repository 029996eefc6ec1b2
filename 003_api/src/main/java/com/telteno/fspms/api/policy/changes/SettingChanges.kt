package com.telteno.fspms.api.policy.changes

import com.telteno.fspms.api.domain.Domain
import com.telteno.fspms.api.policy.SettingNote
import java.io.Serializable

/**
 * Class holding policy changes info.
 * Changes values mapped by domain IDs.
 * The map values can be null in order to denote that they are removed/cleared.
 */
data class SettingChanges(
        val values: Map<Long, String?> = emptyMap(),
        val lockedOnClient: Map<Long, Boolean?> = emptyMap(),
        val notes: Map<Long, SettingNote?> = emptyMap(),
        val rows: Map<Long, Map<String, List<String>?>> = emptyMap()) : Serializable {

    companion object {
        /**
         * Fixed so serialized instances stay readable after this class is recompiled.
         */
        private const val serialVersionUID = 9149161527951044243L
    }

    /**
     * Returns all domain IDs affected by the change
     */
    fun getAffectedDomainIds() : Set<Long> = values.keys + lockedOnClient.keys + notes.keys + rows.keys

    fun getValue(domain: Domain) : String? {
        // A null result means either no change for this domain or a cleared value; check
        // values.containsKey to tell them apart.
        return values[domain.id]
    }

    fun getLockOnClient(domain: Domain) : Boolean? {
        return lockedOnClient[domain.id]
    }

    fun getNote(domain: Domain) : SettingNote? {
        return notes[domain.id]
    }

    /**
     * Returns the table rows
     */
    fun getRows(domain: Domain) : Map<String, List<String>?>? {
        return rows[domain.id]
    }
}
