package com.telteno.fspms.reporting

import com.telteno.commons.java.spring.context.BooleanSystemPropertyCondition

/**
 * Condition for PMP reporting service startup.
 *
 * Returns `true` if property `webReportingEnabled` was set to `true`, `false` otherwise.
 */
internal object WebReportingCondition : BooleanSystemPropertyCondition("webReportingEnabled") {
}
