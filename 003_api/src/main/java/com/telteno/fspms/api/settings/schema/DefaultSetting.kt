/*
 * Holds one setting's default as JSON text plus a parsed tree, which is transient and reparsed
 * after deserialization. The text "null" marks a missing default.
 */
package com.telteno.fspms.api.settings.schema

import NortaZo.TelteNo.policy.impl.PolicyRestriction

import com.fasterxml.jackson.databind.JsonNode
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.settings.schema.SettingTypeFactory.SettingType

import java.io.ObjectInputStream
import java.io.Serializable

data class DefaultSetting(
        val oid: String,
        private val defaultValueJson: String,
        val isLockedOnClient: Boolean,
        val type: SettingType
) : Serializable {
    /**
     * Computed once, when the object is built, from its type.
     */
    val restriction: PolicyRestriction? = type.getRestriction()
    @Transient private var _node = JsonUtils.objectMapper().readTree(defaultValueJson)

    val node: JsonNode
        get() = _node

    fun isPresent(): Boolean {
        // Only the exact text "null" counts as absent.
        return defaultValueJson != "null"
    }

    fun withRefreshedRestriction(): DefaultSetting =
        if (type.needLocalization) copy() else this

    companion object {
        fun getMissingDefaultSetting(oid: String) =
            DefaultSetting(oid, "null", false, SettingType())
    }

    private fun readObject(s: ObjectInputStream) {
        s.defaultReadObject()

        // Default deserialization skips the transient tree, so it is reparsed here.
        _node = JsonUtils.objectMapper().readTree(defaultValueJson)
    }

}
