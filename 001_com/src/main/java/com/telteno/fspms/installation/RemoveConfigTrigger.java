/*
 * H2 trigger that deletes the package_configs row referenced by the affected row's config_id. It
 * reads the old row, so it needs to fire on deletes or updates, where an old row exists.
 */
package com.telteno.fspms.installation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.tools.TriggerAdapter;

public final class RemoveConfigTrigger extends TriggerAdapter {

    @Override
    public void fire(Connection connection, ResultSet oldRow, ResultSet newRow) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM package_configs WHERE id = ?")) {
            long configId = oldRow.getLong("config_id");
            statement.setLong(1, configId);
            statement.execute();
        }
    }
}
