package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.fspms.api.linux.Schedule
import com.telteno.fspms.api.linux.ScheduleType

/**
 * Writes the schedule type id; daily schedules are written as the WITH_REPETITION type.
 */
internal class ScheduleTypeSerializer : Serializer {
	/**
	 * DAILY has no id of its own here, so it is sent as WITH_REPETITION; every other type passes
	 * its id unchanged.
	 */
	override fun writeValue(json: JsonGenerator, schedule: Schedule) {
		when (schedule.scheduleType) {
			ScheduleType.DAILY -> json.write(ScheduleType.WITH_REPETITION.id)
			else -> json.write(schedule.scheduleType.id)
		}
	}

}
