/*
 * Holds a download's outcome; lastModified -1 means absent, so lastModified() returns an empty
 * Optional.
 */
package com.telteno.fspms.service.cache

import java.util.Optional
import org.springframework.http.HttpStatus

data class DownloadResult @JvmOverloads constructor(
    val httpStatus: HttpStatus? = null,
    val isFailed: Boolean = false,
    private val lastModified: Long = -1L
) {

    fun lastModified(): Optional<Long> =
        if (lastModified == -1L) Optional.empty() else Optional.of(lastModified)
}
