/*
 * Maps each scanning mode to a string id, which also serves as the resource key for building its
 * display text from the included and excluded names.
 */
package com.telteno.fspms.api.hostmessage.ess

import com.telteno.common.lang.Entity
import com.telteno.common.util.ResourceUtils

enum class ScanningMode(override val id: String) : Entity<String> {

    ALL("all"),
    DISABLED("disabled"),
    ONLY_INCLUDED("only_included"),
    ALL_EXCEPT_EXCLUDED("all_except_excluded");

    /**
     * Only one list is used per mode, joined with ", " so ["a","b"] becomes "a, b"; an empty list
     * passes an empty string.
     */
    fun toString(included: List<String>, excluded: List<String>): String =
        when (this) {
            ALL, DISABLED -> ResourceUtils.getResourceString(id)
            ONLY_INCLUDED -> ResourceUtils.getResourceString(id, included.joinToString(
                ", "))
            ALL_EXCEPT_EXCLUDED -> ResourceUtils.getResourceString(id, excluded.joinToString(
                ", "))
        }

}
