/*
 * Checked exception type with no members beyond those of Exception.
 */
package com.telteno.fspms.api.policy;

public class InvalidOidValue extends Exception {

}
