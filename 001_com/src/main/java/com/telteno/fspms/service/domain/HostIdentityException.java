/*
 * Unchecked exception for a host lookup given no identities; one shared instance is reused, built
 * without a cause, suppression or stack trace.
 */
package com.telteno.fspms.service.domain;

public final class HostIdentityException extends RuntimeException {

    private static final HostIdentityException NO_IDENTITIES = new HostIdentityException("No identities specified");

    public static HostIdentityException noIdentitiesException() {
        return NO_IDENTITIES;
    }

    private HostIdentityException(String message) {
        super(message, null, false, false);
    }

}
