/*
 * A row callback that, after the last row, also receives the statement and the updatable ResultSet
 * for further work.
 */
package com.telteno.fspms.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowCallbackHandler;

public interface UpdatableResultCallbackHandler extends RowCallbackHandler {

	void postProcessResultSet(PreparedStatement statement, ResultSet resultSet) throws SQLException;
}
