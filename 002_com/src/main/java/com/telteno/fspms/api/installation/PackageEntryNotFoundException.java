/*
 * Checked exception carrying no message or extra state; only the implicit no-argument constructor
 * exists.
 */
package com.telteno.fspms.api.installation;

public class PackageEntryNotFoundException extends Exception
{
    private static final long serialVersionUID = 7352523850688835103L;
}
