/*
 * Binds fixed notification templates and match lists to a TaskPartSerializer so that it can be
 * used wherever a plain JsonSerializable is expected.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable

/**
 * Simple adapter class for [TaskPartSerializer] with defined arguments
 */
class TaskPartSerializerAdapter(
  private val messageTemplates: List<NotificationTemplate>,
  private val matchLists: List<MatchListTemplate>,
  private val taskPartSerializer: TaskPartSerializer
) : JsonSerializable {

  /**
   * Delegates directly, passing both stored lists unchanged.
   */
  override fun writeJson(json: JsonGenerator) =
    taskPartSerializer.writeJson(json, messageTemplates, matchLists)
}
