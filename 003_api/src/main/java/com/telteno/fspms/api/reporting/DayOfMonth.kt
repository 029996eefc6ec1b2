/*
 * Enumerates the two monthly anchor days, each with a JSON name and its own rule for moving a
 * given date-time to that day of its month as an Instant.
 */
package com.telteno.fspms.api.reporting

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.Entity
import java.io.Serializable
import java.time.Instant
import java.time.OffsetDateTime

enum class DayOfMonth(override val id: String) : Entity<String>, Serializable {
    //Value of the enum matters! It is used to serialise JSON!
    @JsonProperty("first")
    FIRST("first") {
        override fun getDayOfMonthTime(today: OffsetDateTime): Instant {
            return today.withDayOfMonth(1).toInstant()
        }
    },
    @JsonProperty("last")
    LAST("last") {
        override fun getDayOfMonthTime(today: OffsetDateTime): Instant {
            // Going to the first, forward a month, then back a day lands on the month's true last
            // day, such as the 29th in a leap-year February, and keeps the input's time of day and
            // offset.
            return today.withDayOfMonth(1).plusMonths(1).minusDays(1).toInstant()
        }
    };

    abstract fun getDayOfMonthTime(today: OffsetDateTime): Instant
}
