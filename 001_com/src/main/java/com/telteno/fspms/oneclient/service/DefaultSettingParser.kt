/*
 * Reads a setting's default as its "default" child node; subclasses can override this per setting.
 */
package com.telteno.fspms.oneclient.service

import com.fasterxml.jackson.databind.JsonNode

open class DefaultSettingParser {
    open fun getDefaultValue(settingNode: JsonNode): JsonNode? {
        return settingNode.get("default")
    }
}
