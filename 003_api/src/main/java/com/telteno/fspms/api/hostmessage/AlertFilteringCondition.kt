/*
 * Lists the ways alerts can be filtered. Each condition turns a collection of alert strings into
 * candidate values and maps each value to display text, and getPossibleValues runs the first step
 * and then sorts by the second.
 */
package com.telteno.fspms.api.hostmessage

import com.telteno.common.lang.DisplayableEntity
import com.telteno.common.lang.StringUtils
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.hostmessage.alerts.action
import com.telteno.fspms.api.hostmessage.alerts.eventId
import com.telteno.fspms.api.hostmessage.alerts.source

import java.util.function.Function

enum class AlertFilteringCondition (
    override val id: String,
    private val valueFetcher: (Collection<String>) -> Collection<Any>,
    val textMapper: Function<Any, String>
) : DisplayableEntity {
    SOURCE(
        "source",
        { alerts -> alerts.map { it.source }.distinct() },
        { v -> (v as AlertSource).displayName }
    ),
    TYPE(
        "type",
        { alerts -> alerts.map { it.eventId }.distinct() },
        { t -> ResourceUtils.getResourceString(SearchField::class.java, t.toString()) }
    ),
    ACTION(
        "action",
        { alerts -> alerts.map { it.action }.distinct() },
        { a -> (a as AlertAction).displayName }
    ),
    ALERT(
        "alert",
        { alerts -> alerts },
        { a -> ResourceUtils.getResourceString(HostMessageDescriptionResolver::class.java, "$a.description") }
    )
    ;

    /**
     * Sorting compares display text rather than raw values, calling textMapper on both sides of
     * every comparison.
     */
    fun getPossibleValues(alerts: Collection<String> = AlertFilteringRule.ALERT_TYPES_FOR_FILTERING) = valueFetcher(alerts)
        .sortedWith { o1, o2 -> StringUtils.compare(textMapper.apply(o1), textMapper.apply(o2)) }
}
