/*
 * One rule test, which compares a property with a string value using an operator.
 */
package com.telteno.fspms.api.appcontrol

import java.io.Serializable

data class RuleCondition(val operator: RuleConditionOperator, val property: RuleConditionProperty, val value: String)
    : Serializable
