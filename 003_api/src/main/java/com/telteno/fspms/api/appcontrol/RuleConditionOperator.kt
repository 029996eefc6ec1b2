/*
 * Enumerates the comparisons a rule condition can apply, each identified through Entity by a
 * lowercase string id.
 */
package com.telteno.fspms.api.appcontrol

import com.telteno.common.lang.Entity

enum class RuleConditionOperator(override val id: String) : Entity<String> {
    EQUAL("equal"),
    NOT_EQUAL("not_equal"),
    LESS("less"),
    GREATER("greater"),
    LESS_OR_EQUAL("less_or_equal"),
    GREATER_OR_EQUAL("greater_or_equal"),
    CONTAIN("contain"),
    START_WITH("start_with"),
    END_WITH("end_with")
}
