/*
 * An H2 trigger that, when fired, deletes the package_configs row whose id equals the config_id of
 * the row being removed. The statement is closed in a finally block, whether the delete succeeds
 * or throws. fire reads config_id from oldRow, so it expects H2 to pass an old row, which H2 does
 * for update and delete events.
 */
package com.telteno.fspms.installation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.tools.TriggerAdapter;
import org.springframework.jdbc.support.JdbcUtils;

//
// Trigger for deleting the package config referenced by the removed row.
//
public final class RemoveConfigTrigger extends TriggerAdapter {

    public void fire(final Connection connection, final ResultSet oldRow, final ResultSet newRow) throws SQLException {
        final long configId = oldRow.getLong("config_id");
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("DELETE FROM package_configs WHERE id = ?");
            statement.setLong(1, configId);
            statement.execute();
        } finally {
            JdbcUtils.closeStatement(statement);
        }
    }
}
