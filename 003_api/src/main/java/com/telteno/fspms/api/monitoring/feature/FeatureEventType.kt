/*
 * Outcomes a feature event can report, each carrying a string id; ids need not match constant
 * names, e.g. SYSLOG_ERROR has id "notSent".
 */
package com.telteno.fspms.api.monitoring.feature

import com.telteno.common.lang.Entity

enum class FeatureEventType(override val id: String): Entity<String> {
    SUCCESS("success"),
    SYSLOG_ERROR("notSent"),
    AD_RULES_EXECUTED("adRulesExecuted"),
    MAIL_SERVER_CONFIGURATION_ERROR("configuration"),
    EMAIL_MESSAGING_ERROR("messaging"),
    EMAIL_UNABLE_TO_DELIVER("delivering"),
    MAIL_SERVER_AUTHENTICATION_ERROR("authentication"),
    DISABLED("disabled"),
    UNKNOWN_ERROR("unknown");
}
