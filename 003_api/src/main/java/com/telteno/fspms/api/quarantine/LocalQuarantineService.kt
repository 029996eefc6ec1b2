package com.telteno.fspms.api.quarantine

import com.telteno.fspms.api.security.UserOwnsDomains

import java.io.OutputStream

interface LocalQuarantineService {
    /**
     * Gets local quarantined objects for the given domain.
     */
    fun getLocalQuarantinedObjects(@UserOwnsDomains domainId: Long) : List<LocalQuarantinedObject>

    /**
     * Writes the archive with the given name to the output stream.
     */
    fun getObjectArchive(objectArchiveName: String, outputStream: OutputStream)

    /**
     * Domain ownership is checked on hostId here. The archive name and operation id may be null.
     */
    fun deleteObject(@UserOwnsDomains hostId: Long, objectArchiveName: String?, operationId: Long?)
}
