package com.telteno.fspms.api.installation;

import com.telteno.common.lang.FException;

/**
 * Occurs when deletion of installation package fails because the package is in use.
 */
public final class InstallationPackageIsInUseException extends FException {
	private static final long serialVersionUID = -3884125859313889874L;
}
