/*
 * Lists what a matching rule does: allow, block or report, each with a string id.
 */
package com.telteno.fspms.api.appcontrol

import com.telteno.common.lang.DisplayableEntity

@Suppress("UsePropertyAccessSyntax")
enum class RuleAction private constructor(override val id: String) : DisplayableEntity {
    ALLOW("allow"),
    BLOCK("block"),
    REPORT("report");

}
