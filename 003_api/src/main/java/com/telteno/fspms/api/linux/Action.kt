/*
 * Allow and deny actions, each with a displayable string id.
 */
package com.telteno.fspms.api.linux

import com.telteno.common.lang.DisplayableEntity

enum class Action(override val id: String) : DisplayableEntity {
    ALLOW("allow"),
    DENY("deny");
}
