/*
 * Describes when something runs, as a schedule type, an instant, a day of week and a zone id.
 * toString turns it into localized text by using the type's id as the resource template key.
 */
package com.telteno.fspms.api.linux

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.common.util.ResourceUtils
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@JsonIgnoreProperties(ignoreUnknown = true)
data class Schedule(
  val scheduleType: ScheduleType,
  val date: Instant,
  val dayOfWeek: DayOfWeek,
  val zoneId: String = ZoneId.systemDefault().id
) {
  /**
   * ZoneId.of throws DateTimeException when zoneId is not a valid zone id.
   */
  fun getZone(): ZoneId = ZoneId.of(zoneId)

  override fun toString(): String {
    // Both the date and the time shown here are rendered in the system default zone.
    val localDateTime = LocalDateTime.ofInstant(date, ZoneId.systemDefault())
    val timeString = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(localDateTime)
    return when (scheduleType) {
      // ON_ARRIVAL shows no time, while every other type fills its template with the short local
      // time.
      ScheduleType.ON_ARRIVAL -> ScheduleType.ON_ARRIVAL.displayName
      ScheduleType.AT_DATE -> ResourceUtils.getResourceString(ScheduleType.AT_DATE.id,
          DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(localDateTime), timeString)
      ScheduleType.WITH_REPETITION -> ResourceUtils.getResourceString(ScheduleType.WITH_REPETITION.id,
          dayOfWeek.displayName, timeString)
      ScheduleType.DAILY -> ResourceUtils.getResourceString(ScheduleType.DAILY.id, timeString)
    }
  }
}
