/*
 * Defines three message actions, each exposing a fixed lowercase string id through
 * DisplayableEntity.
 */
package com.telteno.fspms.api.ess

import com.telteno.common.lang.DisplayableEntity

enum class Action(override val id: String) : DisplayableEntity {
    QUARANTINE_MESSAGE("quarantine_message"),
    FORWARD_MESSAGE("forward_message"),
    DROP_THE_WHOLE_MESSAGE("drop_the_whole_message");
}
