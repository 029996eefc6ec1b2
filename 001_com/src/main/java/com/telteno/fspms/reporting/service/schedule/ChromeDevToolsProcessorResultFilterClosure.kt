/*
 * Reads a nested JSON field as a string, giving null instead of failing.
 */
package com.telteno.fspms.reporting.service.schedule

import com.telteno.common.json.util.JsonUtils

internal object ChromeDevToolsProcessorResultFilterClosure : (String, Array<String>) -> String? {
    override fun invoke(json: String, fields: Array<String>) = JsonUtils.getJsonFieldValueSafely(json, *fields)
}
