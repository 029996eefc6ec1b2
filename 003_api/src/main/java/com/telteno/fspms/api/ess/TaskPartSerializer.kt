package com.telteno.fspms.api.ess

import com.fasterxml.jackson.core.JsonGenerator

/**
 * Serializes task parts as JSON
 */
interface TaskPartSerializer {
  /**
   * @param messageTemplates notification templates needed to serialize some task parts
   * @param matchLists match lists needed to serialize some task parts
   */
  fun writeJson(json: JsonGenerator, messageTemplates: List<NotificationTemplate>, matchLists: List<MatchListTemplate>)
}
