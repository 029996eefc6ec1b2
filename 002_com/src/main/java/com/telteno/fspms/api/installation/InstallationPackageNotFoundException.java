package com.telteno.fspms.api.installation;

import com.telteno.common.lang.FException;

/**
 * Indicates that installation package was not found.
 */
public final class InstallationPackageNotFoundException extends FException {
	private static final long serialVersionUID = 1110138829323923393L;
}
