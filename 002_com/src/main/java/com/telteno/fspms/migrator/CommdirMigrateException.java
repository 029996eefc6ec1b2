/*
 * Exception for migration failures. It carries a message, a cause or both, passed directly to the
 * FException constructors; AutoregsMigrationTask.doMigrate declares it.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.lang.FException;

public class CommdirMigrateException extends FException
{
    /**
     * Version id for serialization.
     */
	private static final long serialVersionUID = -8808583074063059181L;

	public CommdirMigrateException(String message)
	{
		super(message);
	}
	
	public CommdirMigrateException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CommdirMigrateException(Throwable cause)
	{
		super(cause);
	}
}
