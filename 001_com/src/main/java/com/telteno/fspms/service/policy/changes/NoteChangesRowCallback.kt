/*
 * Turns each result row into a SettingNote from the note column plus the username and time
 * columns, feeding the per-OID, per-domain map of the base callback.
 */
package com.telteno.fspms.service.policy.changes

import com.telteno.fspms.api.policy.SettingNote
import org.apache.commons.collections4.BidiMap
import java.sql.ResultSet

class NoteChangesRowCallback(oidDictionary: BidiMap<Int, String>,
                             fieldName: String) :
    PolicyChangesRowCallback<SettingNote>(oidDictionary, fieldName) {

    override fun getValue(rs: ResultSet): SettingNote? {
        val note: String? = rs.getString(fieldName)
        // A null note column gives a null entry, so the domain is still recorded as changed.
        return if (note == null) {
            null
        } else {
            SettingNote(note, rs.getString("username"),
                rs.getLong("time"))
        }
    }
}
