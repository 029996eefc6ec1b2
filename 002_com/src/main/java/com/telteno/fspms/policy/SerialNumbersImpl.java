/*
 * Hands out serial numbers by advancing a database sequence through DbOperations and returning
 * each value as a string.
 */
package com.telteno.fspms.policy;

import com.telteno.fspms.api.policy.SerialNumbers;
import com.telteno.fspms.db.DbOperations;

import javax.inject.Inject;

public final class SerialNumbersImpl implements SerialNumbers
{
    private final DbOperations dbOperations;

    @Inject
    public SerialNumbersImpl(DbOperations dbOperations)
    {
        this.dbOperations = dbOperations;
    }

    /** {@inheritDoc} */
    @Override
    public String getNextSerialNumber()
    {
        // Every call advances the sequence, so a value is used up even if the caller discards it.
        return dbOperations.queryForObject(
                "CALL NEXTVAL('serial_number')", String.class);
    }
}
