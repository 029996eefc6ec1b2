/*
 * Enumerates three message actions, each carrying the string id that DisplayableEntity exposes.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.telteno.common.lang.DisplayableEntity

enum class Action(override val id: String ) : DisplayableEntity {
    QUARANTINE_MESSAGE("2"),
    FORWARD_MESSAGE("3"),
    DROP_THE_WHOLE_MESSAGE("4"),
}
