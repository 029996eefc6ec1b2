package com.telteno.fspms.api.aua;

import java.util.List;

/**
 * Access to the automatic update agent (FSAUA): the database updates it has available.
 */
public interface AuaApi {

    /**
     * @throws AuaException if the agent is not available or fails to answer
     */
    List<DbUpdate> getUpdates() throws AuaException;
}
