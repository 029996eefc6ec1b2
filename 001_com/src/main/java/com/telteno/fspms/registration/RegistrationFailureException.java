/*
 * Unchecked exception that CorpRegRegistrar handles as a rejected customer number.
 */
package com.telteno.fspms.registration;

public class RegistrationFailureException extends RuntimeException {

    private static final long serialVersionUID = -7674571901169486666L;

}
