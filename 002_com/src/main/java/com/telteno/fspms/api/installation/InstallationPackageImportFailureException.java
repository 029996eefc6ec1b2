/*
 * Signals a failed installation package import, built from either a text message or an underlying
 * Throwable, each passed unchanged to the FException constructor.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.lang.FException;

/**
 * Occurs when import of installation package fails.
 */
public final class InstallationPackageImportFailureException extends FException {
	private static final long serialVersionUID = 7526885219205014585L;

	public InstallationPackageImportFailureException(final String message) {
		super(message);
	}

    public InstallationPackageImportFailureException(final Throwable source) {
        super(source);
    }
}
