/*
 * Derives deterministic archive names and passwords from a host identity and object id: the name
 * is a Base64 SHA-256 digest of both, and the password packs identity bytes with id bytes.
 */
package com.telteno.fspms.api.quarantine

import com.telteno.common.security.DigestAlgorithm
import com.telteno.common.security.SecurityUtils

import java.nio.charset.StandardCharsets
import java.util.Base64

class QuarantinedObjectArchive {

    companion object {
        fun getArchiveName(hostIdentity: String, objectId: Int): String {
            val baseString = hostIdentity + objectId
            val messageDigest = SecurityUtils.getStandardMessageDigest(DigestAlgorithm.SHA256)
            val digest = messageDigest.digest(baseString.toByteArray(StandardCharsets.UTF_8))
            val archiveName = Base64.getEncoder().encodeToString(digest)
            // Every '/' is stripped, so names can be shorter than the 44-character encoded digest.
            return if (archiveName.contains('/')) archiveName.replace("/", "") else archiveName
        }

        fun getArchivePassword(hostIdentity: String, objectId: Int): String {
            val password = ByteArray(9)

            val hostIdentityBytes = hostIdentity.toByteArray(StandardCharsets.UTF_8)
            var nextPos = 0
            // Five or more bytes take the first three and last two, e.g. "host-7" gives h, o, s,
            // -, 7.
            if (hostIdentityBytes.size >= 5) {
                System.arraycopy(hostIdentityBytes, 0, password, 0, 3)
                System.arraycopy(hostIdentityBytes, hostIdentityBytes.size - 2, password, 3, 2)
                nextPos = 5
            } else {
                // Shorter identities are copied whole; a two-byte identity leaves positions 6 to 8
                // zero.
                System.arraycopy(hostIdentityBytes, 0, password, 0, hostIdentityBytes.size)
                nextPos = hostIdentityBytes.size
            }
            // Append the object id as four little-endian bytes
            for (i in 0..3) {
                // E.g. objectId 258 gives bytes 2, 1, 0, 0.
                password[i + nextPos] = ((objectId shr (i * 8)) and 0xFF).toByte()
            }

            // Nine bytes encode to twelve Base64 characters.
            return Base64.getEncoder().encodeToString(password)
        }
    }
}
