/*
 * Contract for writing one JSON value derived from a schedule.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.linux.Schedule

internal interface Serializer {
	fun writeValue(json: JsonGenerator, schedule: Schedule)
}
