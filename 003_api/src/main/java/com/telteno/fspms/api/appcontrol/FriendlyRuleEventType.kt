package com.telteno.fspms.api.appcontrol

import com.telteno.common.lang.DisplayableEntity

/**
 * The rule events as the administrator sees them: each constant stands for one combination of
 * RuleEvents, matched regardless of order.
 */
enum class FriendlyRuleEvent(override val id: String, val ruleEvents: List<RuleEvent>) : DisplayableEntity {
    RUN_APPLICATION("run_application", listOf(RuleEvent.APPLICATION_START)),
    LOAD_MODULE("load_module", listOf(RuleEvent.MODULE_LOAD)),
    /**
     * The only constant with two events. It is distinct from RUN_APPLICATION and LOAD_MODULE on
     * their own.
     */
    RUN_APPLICATION_OR_LOAD_MODULE("run_application_or_load_module", listOf(RuleEvent.APPLICATION_START, RuleEvent.MODULE_LOAD)),
    RUN_INSTALLER("run_installer", listOf(RuleEvent.INSTALLATION_START)),
    ACCESS_FILE("access_file", listOf(RuleEvent.FILE_ACCESS))
}
