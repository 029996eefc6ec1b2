package com.telteno.fspms.api.reporting

import com.fasterxml.jackson.annotation.JsonValue

enum class ReportPeriod(val id: String) {
    //Value of the enum matters! It is used to serialise JSON!
    LAST_DAY("day"),
    LAST_WEEK("week"),
    LAST_MONTH("month"),
    LAST_QUARTER("quarter"),
    ALL_TIME("all"),
    ;

    /**
     * Jackson writes the short id, such as "week", not the constant name.
     */
    @get:JsonValue
    val jsonValue: String
        get() = id
}
