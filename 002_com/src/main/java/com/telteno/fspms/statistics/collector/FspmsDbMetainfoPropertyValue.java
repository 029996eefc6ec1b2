/*
 * Reports the current value of one named PMS property, read through DbOperations on every call; a
 * null value lets collectors omit the item.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.fspms.db.DbOperations;

public final class FspmsDbMetainfoPropertyValue implements ItemValue {

    private final DbOperations dbOperations;
    private final String metainfoPropertyName;

    public FspmsDbMetainfoPropertyValue(DbOperations dbOperations, String metainfoPropertyName) {
        this.dbOperations = dbOperations;
        this.metainfoPropertyName = metainfoPropertyName;
    }

    @Override
    public String getValue() {
        return dbOperations.getPmsProperty(metainfoPropertyName);
    }

}
