/*
 * Gives database-backed status updaters a shared DbOperations handle for their queries and
 * updates; construction fails with NullPointerException on null.
 */
package com.telteno.fspms.status;

import com.telteno.common.status.AbstractStatusUpdater;
import com.telteno.fspms.db.DbOperations;

import java.util.Objects;

/**
 * Base class for database status updaters.
 */
public abstract class AbstractDbStatusUpdater extends AbstractStatusUpdater {

	protected final DbOperations dbOperations;


	protected AbstractDbStatusUpdater(DbOperations dbOperations) {
		this.dbOperations = Objects.requireNonNull(dbOperations);
	}
}
