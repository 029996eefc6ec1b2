package com.telteno.fspms.api.linux

import com.telteno.common.lang.DisplayableEntity

/**
 * Day of a repeated schedule; the id is the value written to the host policy.
 */
enum class DayOfWeek(override val id: String) : DisplayableEntity {
  /**
   * Changing an id changes what is written to host policies.
   */
  MONDAY("monday"),
  TUESDAY("tuesday"),
  WEDNESDAY("wednesday"),
  THURSDAY("thursday"),
  FRIDAY("friday"),
  SATURDAY("saturday"),
  SUNDAY("sunday")
}
