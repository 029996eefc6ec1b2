/*
 * Lists the exclusion scope constants, each exposing its string id through DisplayableEntity.
 */
package com.telteno.fspms.api.exclusions

import com.telteno.common.lang.DisplayableEntity

enum class ExclusionScope(override val id: String) : DisplayableEntity {
    ALL("all"),
    REALTIME("realtime"),
    MANUAL("manual")
}
