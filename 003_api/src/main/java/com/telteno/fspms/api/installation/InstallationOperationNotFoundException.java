/*
 * Unchecked exception with no message or fields, for an installation operation that cannot be
 * found.
 */
package com.telteno.fspms.api.installation;

public class InstallationOperationNotFoundException extends RuntimeException {

	private static final long serialVersionUID = -7202166753290002106L;

}
