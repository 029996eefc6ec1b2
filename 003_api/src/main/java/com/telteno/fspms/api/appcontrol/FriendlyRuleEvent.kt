/*
 * Returns the first FriendlyRuleEvent whose events match this list in size and content, whatever
 * the order, or else the default.
 */
package com.telteno.fspms.api.appcontrol

fun List<RuleEvent>.toFriendlyRuleEvent(defaultValue: FriendlyRuleEvent = FriendlyRuleEvent.RUN_APPLICATION) =
        FriendlyRuleEvent.values().firstOrNull { it.ruleEvents.size == this.size && it.ruleEvents.containsAll(this) }
                ?: defaultValue
