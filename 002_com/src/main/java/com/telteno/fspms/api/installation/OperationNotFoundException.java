/*
 * Checked exception with no message or state, declared by getOperationStatusOnHosts when an
 * operation id is unknown.
 */
package com.telteno.fspms.api.installation;

public class OperationNotFoundException extends Exception
{
    private static final long serialVersionUID = -7202166753290002106L;
}
