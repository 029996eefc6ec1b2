/*
 * Unchecked exception with no message or fields, for a package that cannot be found.
 */
package com.telteno.fspms.api.installation;

public final class InstallationPackageNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1110138829323923393L;

}
