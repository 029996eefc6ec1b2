package com.telteno.fspms.api.reporting

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.Entity
import java.io.Serializable

/**
 * How often scheduled reports are sent. The id is the JSON value and part of the report file name.
 */
enum class ScheduleType(override val id: String) : Entity<String>, Serializable {
    /**
     * Each JsonProperty name must match its id. Changing either one changes the JSON value and the
     * report file names.
     */
    @JsonProperty("daily")
    DAILY("daily"),
    @JsonProperty("weekly")
    WEEKLY("weekly"),
    @JsonProperty("monthly")
    MONTHLY("monthly")
}
