/*
 * A checked exception with no extra fields or constructors of its own.
 */
package com.telteno.fspms.service.installation;

public class InvalidInstallationOperationStatusException extends Exception {

    private static final long serialVersionUID = -6730777916867113516L;

}
