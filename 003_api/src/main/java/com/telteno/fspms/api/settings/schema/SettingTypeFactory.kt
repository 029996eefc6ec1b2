/*
 * Maps one setting's JSON schema node, keyed by its oid, to a SettingType that can build a
 * PolicyRestriction. resolveSettingType reads the lowercased "type" field and picks a boolean,
 * integer, enum-backed string or plain type. Each subclass builds its restriction on demand in
 * getRestriction from its own properties, while plain types have none.
 */
package com.telteno.fspms.api.settings.schema

import NortaZo.TelteNo.policy.impl.PolicyChoice
import NortaZo.TelteNo.policy.impl.PolicyRange
import NortaZo.TelteNo.policy.impl.PolicyRestriction
import NortaZo.TelteNo.policy.impl.SnmpVar

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.telteno.common.util.ResourceUtils

import java.io.Serializable
import java.util.Locale
import java.util.Objects

class SettingTypeFactory {
    open class SettingType(
        val id: String = "string",
        val needLocalization: Boolean = false,
        val snmpType: Int = 1,
        val isRequired: Boolean = false
    ) : Serializable {
        open fun getRestriction(): PolicyRestriction? = null

        /**
         * Equality looks only at the runtime class and the restriction. Two plain SettingType
         * objects with different ids therefore compare equal. The data subclasses generate their
         * own equals from constructor properties instead.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            return getRestriction() == (other as SettingType).getRestriction()
        }

        override fun hashCode() = Objects.hash(javaClass, getRestriction())
    }

    data class IntegerSettingType(val minimum: Int?, val maximum: Int?) : SettingType("integer", false, 0, true) {
        override fun getRestriction(): PolicyRestriction? {
            // With no bounds there is no range at all. A single missing bound widens to the Int
            // extreme, so minimum 5 with no maximum gives PolicyRange(5, 2147483647, false).
            if (minimum == null && maximum == null) return null
            return PolicyRange(
                minimum?.toLong() ?: Int.MIN_VALUE.toLong(),
                maximum?.toLong() ?: Int.MAX_VALUE.toLong(),
                false
            )
        }
    }

    data class BooleanSettingType(val yes: String, val no: String) : SettingType("boolean", true, 0, false) {
        /**
         * Both choices carry the raw values "true" and "false"; only their labels come from the
         * yes and no resource keys.
         */
        override fun getRestriction(): PolicyRestriction = PolicyChoice(
            false,
            SnmpVar.createSnmpVar(0, "true", null, ResourceUtils.getResourceString(yes)),
            SnmpVar.createSnmpVar(0, "false", null, ResourceUtils.getResourceString(no))
        )
    }

    data class EnumSettingType(val oid: String, val elements: List<String>) : SettingType(needLocalization = true) {
        override fun getRestriction(): PolicyRestriction = PolicyChoice(
            elements.map { SnmpVar.createSnmpVar(1, it, null, getVisibleValue(it)) }
                .toTypedArray(), false
        )

        /**
         * A key qualified by the oid, as oid + "." + key, wins over the bare key, so identical
         * element names can get different labels per setting.
         */
        private fun getVisibleValue(key: String) =
            ResourceUtils.getResourceStringOrDefault(
                oid + "." + key,
                ResourceUtils.getResourceStringOrKey(key)
            )
    }

    companion object {
        // Boolean settings whose true/false values are labelled other than yes/no
        private val CUSTOM_BOOLEAN_RESTRICTIONS =
            mapOf(
                "windows.access_control.report_only" to Pair(
                    "report",
                    "block"
                )
            )

        fun resolveSettingType(oid: String, settingNode: JsonNode): SettingType {
            // Lowercasing with Locale.ROOT makes "Boolean" match "boolean" whatever the default
            // locale is. A missing field yields null.
            val type = settingNode.get("type")?.asText()?.lowercase(Locale.ROOT)
            return when (type) {
                "boolean" -> BooleanSettingType(
                    CUSTOM_BOOLEAN_RESTRICTIONS[oid]?.first ?: "yes",
                    CUSTOM_BOOLEAN_RESTRICTIONS[oid]?.second ?: "no"
                )
                "integer" -> IntegerSettingType(
                    settingNode.get("minimum")?.asInt(),
                    settingNode.get("maximum")?.asInt()
                )
                "string" -> getStringType(oid, settingNode)
                else -> SettingType(type ?: "string")
            }
        }

        private fun getStringType(oid: String, settingNode: JsonNode): SettingType {
            // An enum that is not an array is ignored, and the setting falls back to a plain
            // string type.
            settingNode.get("enum")?.let {
                if (it.isArray) {
                    return EnumSettingType(oid, (it as ArrayNode).elements().asSequence().map { elem -> elem.asText() }.toList())
                }
            }
            return SettingType()
        }
    }
}
