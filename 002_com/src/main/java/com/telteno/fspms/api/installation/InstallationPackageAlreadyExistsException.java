package com.telteno.fspms.api.installation;

import com.telteno.common.lang.FException;

/**
 * Occurs when package already exists on server.
 */
public final class InstallationPackageAlreadyExistsException extends FException {
	private static final long serialVersionUID = 6052345851869714269L;	
}
