/*
 * Holds the username and password read from the JSON login body; either may be null.
 */
package com.telteno.fspms.reporting.security

internal data class JsonFormData(val username: String?, val password: String?)
