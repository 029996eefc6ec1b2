/*
 * Enumerates operation outcomes; each constant's entity id is the fixed string passed to it.
 */
package com.telteno.fspms.api.operations

import com.telteno.common.lang.Entity

enum class OperationResult(override val id: String) : Entity<String> {
    SUCCESS("Success"),
    FINISHED("Finished"),
    FAILED("Failed"),
    ONGOING("Ongoing"),
    UNKNOWN_ERROR("UnknownError");

}
