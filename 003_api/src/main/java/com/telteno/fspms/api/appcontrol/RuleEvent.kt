/*
 * Enumerates the events that can trigger a rule. toFriendlyRuleEvent compares lists of these
 * events with FriendlyRuleEvent values.
 */
package com.telteno.fspms.api.appcontrol

import com.telteno.common.lang.Entity

enum class RuleEvent(override val id: String) : Entity<String> {
    APPLICATION_START("application_start"),
    MODULE_LOAD("module_load"),
    INSTALLATION_START("installation_start"),
    FILE_ACCESS("file_access")
}
