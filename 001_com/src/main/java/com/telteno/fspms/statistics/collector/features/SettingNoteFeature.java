/*
 * Reports setting notes as used when the setting_notes table holds at least one row, whatever its
 * age, because no time window is applied.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.common.db.JdbcUtils;
import com.telteno.fspms.db.DbOperations;

public class SettingNoteFeature implements PmFeature {

    private final DbOperations dbOperations;

    public SettingNoteFeature(DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    @Override
    public boolean isUsed() {
        return (JdbcUtils.queryForInt(dbOperations, "SELECT COUNT(*) FROM setting_notes")) > 0;
    }

}
