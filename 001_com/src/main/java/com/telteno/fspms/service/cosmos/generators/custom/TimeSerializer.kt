/*
 * Serializes a schedule as one JSON string, formatting its date with TIME_FORMATTER.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.fspms.api.linux.Schedule
import java.time.LocalDateTime

internal class TimeSerializer : Serializer {
    override fun writeValue(json: JsonGenerator, schedule: Schedule) {
        // The instant is turned into wall-clock time in the schedule's own zone first, so one
        // instant can give different strings.
        json.write(TIME_FORMATTER.format(LocalDateTime.ofInstant(schedule.date, schedule.getZone())))
    }
}
