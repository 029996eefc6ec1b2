/*
 * Checked exception whose only constructor takes a message describing the failed package check.
 */
package com.telteno.fspms.api.installation;

public class PackageVerificationException extends Exception
{
    private static final long serialVersionUID = 3491815234533687420L;

    public PackageVerificationException(String message)
    {
        super(message);
    }
}
