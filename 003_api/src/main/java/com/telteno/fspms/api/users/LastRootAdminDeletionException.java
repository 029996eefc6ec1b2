/*
 * Unchecked exception that adds only a serialization id to RuntimeException.
 */
package com.telteno.fspms.api.users;

public class LastRootAdminDeletionException extends RuntimeException {

  private static final long serialVersionUID = 6463138418280642349L;

}
