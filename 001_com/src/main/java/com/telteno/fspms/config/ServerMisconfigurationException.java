/*
 * Unchecked exception with no message or fields, raised on server misconfiguration.
 */
package com.telteno.fspms.config;

public class ServerMisconfigurationException extends RuntimeException {
}
