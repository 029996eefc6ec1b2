package com.telteno.fspms.api.registration;

/**
 * Signal that last online registration was not successful because no connection to registration server was available.
 */
public final class NoConnectionException
        extends Exception {
}
