/*
 * Kinds of schedule, where each id is also Schedule's resource key for its text.
 */
package com.telteno.fspms.api.linux

import com.telteno.common.lang.DisplayableEntity

enum class ScheduleType(override val id: String) : DisplayableEntity {
  ON_ARRIVAL("on_arrival"),
  AT_DATE("at_date"),
  WITH_REPETITION("with_repetition"),
  DAILY("daily")
}
