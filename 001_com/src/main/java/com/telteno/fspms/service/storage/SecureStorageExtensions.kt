/*
 * Returns the password stored under a credentials entry, or null if the lookup throws.
 */
package com.telteno.fspms.service.storage

fun SecureStorage.getSavedPassword(credentialsId: String?): String? {
    return (runCatching { this.getEntry(credentialsId) }).getOrNull()
        ?.let { CredentialParameters.getParameter(CredentialParameters.PASSWORD, it) }
}
