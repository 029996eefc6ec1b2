package com.telteno.fspms.api.policy;

/**
 * Thrown if user tries to add a row to a table and the new row
 * has the same identifying values as an existing row in a table.
 */
public final class RowAlreadyExistsException extends Exception {
    /**
     * Class version.
     */
    private static final long serialVersionUID = 7233080967285301501L;
}
