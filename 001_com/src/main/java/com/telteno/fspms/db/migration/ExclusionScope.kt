/*
 * Scopes an exclusion applies to, each with a string id.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.lang.DisplayableEntity

enum class ExclusionScope(override val id: String) : DisplayableEntity {
    ALL("all"),
    REALTIME("realtime"),
    MANUAL("manual")
}
