/*
 * Holds one software update row during migration and derives a fingerprint from it. The lazy
 * digest calls computeDigest, which joins the bulletin, product, service pack and patch names,
 * hashes them with MD5 over UTF-16LE bytes, and returns upper-cased Base64.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.lang.toBase64
import com.telteno.common.security.DigestAlgorithm
import com.telteno.common.security.SecurityUtils
import java.nio.charset.StandardCharsets
import java.util.Locale

data class MigratingSoftwareUpdate(
    val id: Int,
    val bulletinId: String,
    val productName: String,
    val servicePackName: String,
    val patchName: String
) {
    /**
     * Computed once, on first access. The id is not part of the input, so rows that differ only by
     * id share a digest.
     */
    val digest: String by lazy {
        computeDigest(bulletinId, productName, servicePackName, patchName)
    }

    companion object {
        fun computeDigest(
            bulletinId: String,
            productName: String,
            servicePackName: String,
            patchName: String
        ): String {
            // The fields are joined with no separator, so "ab"+"c" and "a"+"bc" hash the same.
            val result = bulletinId + productName + servicePackName + patchName
            val messageDigest = SecurityUtils.getStandardMessageDigest(DigestAlgorithm.MD5)
            val digest = messageDigest.digest(result.toByteArray(StandardCharsets.UTF_16LE))
            return digest.toBase64().toUpperCase(Locale.ROOT)
        }
    }
}
