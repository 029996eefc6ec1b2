/*
 * Links a setting's JSON location to an oid and turns that setting's JSON value into a string.
 */
package com.telteno.fspms.oneclient.service

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode

internal class SettingToPolicyMapping(
    settingKey: String,
    val oid: String,
    private val valueMapping: (JsonNode) -> String
) {
    /**
     * For example, the key "a.b" becomes the pointer /values/a/b.
     */
    val settingPointer: JsonPointer = JsonPointer.compile("/values/" + settingKey.replace(".", "/"))

    fun map(value: JsonNode): String = valueMapping(value)
}
