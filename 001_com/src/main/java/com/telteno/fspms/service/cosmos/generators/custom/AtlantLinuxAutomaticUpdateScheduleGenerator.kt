/*
 * Writes one field of the Linux automatic-update schedule into each of four target settings of an
 * exported policy. For every target, writeValue reads the stored schedule setting as JSON and
 * parses it into a Schedule. It then hands the Schedule to the serializer registered for that
 * target OID, so all four targets draw on the same schedule. Atlant editions read the schedule
 * from their own setting instead of the shared one. If the edition, the setting value or a
 * matching serializer is absent, nothing is written.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.write
import com.telteno.common.product.ProductEdition
import com.telteno.common.product.ProductEdition.ATLANT
import com.telteno.common.product.ProductEdition.ATLANT_FOR_VIRTUAL_ENVIRONMENTS
import com.telteno.common.product.ProductEdition.ATLANT_PREMIUM
import com.telteno.fspms.api.linux.Schedule
import com.telteno.fspms.api.linux.ScheduleType
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator
import java.time.format.DateTimeFormatter

/**
 * Formats a time as 24-hour hours and minutes, for example 14:05.
 */
val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

class AtlantLinuxAutomaticUpdateScheduleGenerator : SingleSourceGenerator(
    sourceOid = "linux.fsbg.channel_updates.automatic_updates_schedule",
    targetOids = setOf(
        "linux.fsbg.channel_updates.automatic_updates_schedule.regime",
        "linux.fsbg.channel_updates.automatic_updates_schedule.at_date_schedule",
        "linux.fsbg.channel_updates.automatic_updates_schedule.repetition_schedule.day",
        "linux.fsbg.channel_updates.automatic_updates_schedule.repetition_schedule.time_of_day"
    )
) {

    // Keys match targetOids one to one; a target OID without an entry here makes writeValue write
    // nothing for it.
    private val serializers: Map<String, Serializer> = mapOf(
        "linux.fsbg.channel_updates.automatic_updates_schedule.regime" to ScheduleTypeSerializer(),
        "linux.fsbg.channel_updates.automatic_updates_schedule.at_date_schedule" to DateSerializer(),
        "linux.fsbg.channel_updates.automatic_updates_schedule.repetition_schedule.day" to DaySerializer(),
        "linux.fsbg.channel_updates.automatic_updates_schedule.repetition_schedule.time_of_day" to TimeSerializer()
    )

    // writeValue looks up only the sourceOid entry, which redirects Atlant editions to their own
    // schedule setting.
    private val linuxToAtlantOids: Map<String, String> = mapOf(
        "linux.fsbg.channel_updates.automatic_updates_schedule" to "linux.atlant.channel_updates.automatic_updates_schedule",
        "linux.fsbg.channel_updates.automatic_updates_schedule.regime" to "linux.atlant.channel_updates.automatic_updates_schedule.regime",
        "linux.fsbg.channel_updates.automatic_updates_schedule.at_date_schedule" to "linux.atlant.channel_updates.automatic_updates_schedule.at_date_schedule",
        "linux.fsbg.channel_updates.automatic_updates_schedule.repetition_schedule.day" to "linux.atlant.channel_updates.automatic_updates_schedule.repetition_schedule.day"
    )

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        // A null product edition ends the method without writing anything.
        policyExport.productEdition?.let { prodEdition ->
            // Atlant products read the schedule from their own setting
            if (prodEdition.isAtlantProduct()) {
                policyExport.domainPolicies
                    .getSettingValue(linuxToAtlantOids[sourceOid])
                    ?.let { JsonUtils.fromJson(it, Schedule::class.java) }
                    ?.let { serializers[targetOid]?.writeValue(json, it) }
            } else {
                // Any edition other than the three Atlant ones reads the shared sourceOid setting.
                policyExport.domainPolicies
                    .getSettingValue(sourceOid)
                    ?.let { JsonUtils.fromJson(it, Schedule::class.java) }
                    ?.let { serializers[targetOid]?.writeValue(json, it) }
            }
        }
    }

    private fun ProductEdition.isAtlantProduct(): Boolean {
        return this in arrayOf(ATLANT, ATLANT_PREMIUM, ATLANT_FOR_VIRTUAL_ENVIRONMENTS)
    }
}

private class DateSerializer : Serializer {
    override fun writeValue(json: JsonGenerator, schedule: Schedule) {
        // Writes the date as its epochSecond value, a whole number of seconds since the epoch.
        json.write(schedule.date.epochSecond)
    }
}

private class DaySerializer : Serializer {
    override fun writeValue(json: JsonGenerator, schedule: Schedule) {
        // A DAILY schedule writes the DAILY type id in place of a weekday, so its dayOfWeek is
        // ignored; any other type writes the id of dayOfWeek.
        json.write(if (schedule.scheduleType == ScheduleType.DAILY) ScheduleType.DAILY.id else schedule.dayOfWeek.id)
    }
}
