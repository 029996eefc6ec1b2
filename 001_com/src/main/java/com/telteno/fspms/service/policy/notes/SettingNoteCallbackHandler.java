/*
 * Turns one row of a notes query into a SettingNote for the shared policy-item row handler, giving
 * null when the row holds no note.
 */
package com.telteno.fspms.service.policy.notes;

import com.telteno.fspms.api.policy.SettingNote;
import com.telteno.fspms.service.policy.PolicyItemCallbackHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.collections4.BidiMap;

public class SettingNoteCallbackHandler extends PolicyItemCallbackHandler<SettingNote> {

    public SettingNoteCallbackHandler(long domainId, String policyFieldName, BidiMap<Integer, String> oidDictionary) {
        super(domainId, policyFieldName, oidDictionary);
    }

    @Override
    protected SettingNote getValue(ResultSet rs) throws SQLException {
        final String note = rs.getString("note");
        // A null note column means the row carries no note, so username and time are then not
        // read.
        return note != null ? new SettingNote(note, rs.getString("username"), rs.getLong("time")) : null;
    }

}
