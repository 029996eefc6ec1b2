/*
 * Unchecked exception that carries no message and no fields.
 */
package com.telteno.fspms.api.dbupdate;

public class WaitingForDbUpdatesException extends RuntimeException {
}
