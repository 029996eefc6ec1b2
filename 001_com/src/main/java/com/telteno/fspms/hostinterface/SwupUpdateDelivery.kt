/*
 * Maps each delivery mode to its lowercase type string; lookup lowercases the input, so "AUTO"
 * finds AUTOMATIC and null or unknown gives null.
 */
package com.telteno.fspms.hostinterface

import java.util.Locale

enum class SwupUpdateDelivery(val type: String) {
  AUTOMATIC("auto"),
  MANUAL("manual");

  companion object {
    @JvmStatic
    fun valueByTypeOrNull(seekType: String?): SwupUpdateDelivery? {
      return values().firstOrNull { it.type == seekType?.lowercase(Locale.ROOT) }
    }
  }
}
