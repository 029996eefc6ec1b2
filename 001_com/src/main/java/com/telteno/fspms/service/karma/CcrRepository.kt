package com.telteno.fspms.service.karma

import com.telteno.fspms.service.storage.CredentialParameters
import com.telteno.fspms.service.storage.SecureStorage
import org.springframework.stereotype.Component

/**
 * Keeps the CPA client credentials in the secure storage, as one entry holding the client uuid,
 * the password and the region.
 */
@Component
class CcrRepository(private val secureStorage: SecureStorage) {

    /**
     * Null when the server has not registered yet (or the entry is incomplete).
     */
    fun loadClientCredentials(): ClientCredentials? {
        // A storage read that throws counts the same as no stored entry, so the caller sees an
        // unregistered server.
        val entry = runCatching { secureStorage.getEntry(ENTRY_ID) }.getOrNull() ?: return null
        val uuid = CredentialParameters.getParameter(CredentialParameters.USERNAME, entry) ?: return null
        val password = CredentialParameters.getParameter(CredentialParameters.PASSWORD, entry) ?: return null
        // The region is a field of its own in the entry; a missing or non-string value makes the
        // whole entry count as incomplete.
        val region = entry[REGION] as? String ?: return null
        return ClientCredentials(uuid, password, region)
    }

    fun storeClientCredentials(credentials: ClientCredentials) {
        val entry = CredentialParameters.newCredentialsEntry(ENTRY_ID, credentials.clientUuid, credentials.clientPassword)
        // The entry is built from uuid and password only, so the region is added to it before it
        // is saved.
        entry[REGION] = credentials.region
        secureStorage.saveOrUpdate(entry)
    }

    private companion object {
        /**
         * Renaming this id orphans the stored credentials, so loading returns null until the
         * server registers again.
         */
        const val ENTRY_ID = "cpaClientCredentials"
        const val REGION = "REGION"
    }
}
