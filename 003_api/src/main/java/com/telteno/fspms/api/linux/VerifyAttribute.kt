/*
 * Displayable attributes, each tied to a fixed string id, with MODIFICATION_TIME using "mtime".
 */
package com.telteno.fspms.api.linux

import com.telteno.common.lang.DisplayableEntity

enum class VerifyAttribute(override val id: String) : DisplayableEntity {
  MODE("mode"),
  USER("user"),
  GROUP("group"),
  SIZE("size"),
  MODIFICATION_TIME("mtime")
}
