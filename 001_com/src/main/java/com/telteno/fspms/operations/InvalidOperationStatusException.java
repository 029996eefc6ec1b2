/*
 * Checked exception that carries only a caller-supplied message, with no cause.
 */
package com.telteno.fspms.operations;

public class InvalidOperationStatusException extends Exception {
  public InvalidOperationStatusException(String message) {
    super(message);
  }
}
