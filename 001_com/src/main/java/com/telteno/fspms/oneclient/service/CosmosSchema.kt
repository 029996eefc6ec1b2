/*
 * Wraps a schema document and a virtual-settings document as a JsonSchema built from the parsed
 * schema tree, and derives settings data from both trees under /data/eff_schema. At construction,
 * runOverTerminalNodes folds each tree's nested "properties" and passes every leaf, with its
 * dotted path, to a visitor; this fills the set of non-read-only paths and the default settings
 * map. traverse walks the same trees by a different rule and reports setting oids to a
 * CosmosSchemaVisitor. The parsed trees stay private, and the public getters return deep copies.
 */
package com.telteno.fspms.oneclient.service

import com.fasterxml.jackson.databind.JsonNode
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.settings.schema.DefaultSetting
import com.telteno.fspms.api.settings.schema.DefaultSettings
import com.telteno.fspms.api.settings.schema.SettingTypeFactory
import com.telteno.fspms.service.policy.CosmosSchemaVisitor
import com.networknt.schema.JsonSchema

class CosmosSchema private constructor(
    val schemaBytes: ByteArray,
    private val safeCosmosNode: JsonNode,
    private val virtualSettingsNode: JsonNode
) : JsonSchema(
    JsonSchemaUtils.createValidationContext(),
    JsonSchemaUtils.convertToJsonSchemaNode(safeCosmosNode)) {

    /**
     * Parses both byte arrays with the shared object mapper and keeps the raw schema bytes as
     * given.
     */
    constructor(schemaBytes: ByteArray, virtualSettingsBytes: ByteArray): this(
        schemaBytes,
        JsonUtils.objectMapper().readTree(schemaBytes),
        JsonUtils.objectMapper().readTree(virtualSettingsBytes))

    companion object {
        @JvmField
        val EMPTY = CosmosSchema("{}".toByteArray(), "{}".toByteArray())
    }

    /**
     * Each read makes a fresh deep copy, so edits by a caller never reach the shared tree.
     */
    val safeCosmos: JsonNode
        get() = safeCosmosNode.deepCopy()

    val virtualSettings: JsonNode
        get() = virtualSettingsNode.deepCopy()

    /**
     * A path present in both trees appears once in the union.
     */
    val userChangeableSettings: Set<String> =
        getNonReadOnlySettingsFromScheme(safeCosmosNode) + getNonReadOnlySettingsFromScheme(virtualSettingsNode)

    /**
     * The safe cosmos tree fills the map first and the virtual settings tree is folded into the
     * same map, so a virtual setting replaces one with the same path; CUSTOM_DEFAULTS is added
     * last with map plus, so its entries override both.
     */
    val defaultSettings: DefaultSettings = run {
        val virtualSettingsJsonNode = virtualSettingsNode.at("/data/eff_schema")
        val safeCosmosJsonNode = safeCosmosNode.at("/data/eff_schema")
        DefaultSettings(
            runOverTerminalNodes(
                virtualSettingsJsonNode,
                initialValue = runOverTerminalNodes(
                    safeCosmosJsonNode,
                    initialValue = mutableMapOf(),
                    nodeVisitor = ::putDefaultSetting),
                nodeVisitor = ::putDefaultSetting) + CUSTOM_DEFAULTS)
    }

    private fun putDefaultSetting(
        childNode: JsonNode,
        childPath: String,
        defaultSettings: MutableMap<String, DefaultSetting>) {
        val defaultValue = JsonUtils.objectMapper().writeValueAsString(
            getDefaultValue(
                childPath,
                childNode))
        // A missing or non-boolean "readonly" counts as not locked.
        val lockedOnClient = childNode.get("readonly")?.booleanValue() ?: false
        defaultSettings[childPath] = DefaultSetting(
            childPath,
            defaultValue,
            lockedOnClient,
            SettingTypeFactory.resolveSettingType(
                childPath,
                childNode))
    }

    /**
     * Folds every leaf reachable through nested "properties" into one accumulator, which is passed
     * down on recursion and returned, so leaves at all depths land in the same collection.
     */
    private fun <C> runOverTerminalNodes(
        parentNode: JsonNode,
        path: String = "",
        initialValue: C,
        nodeVisitor: (JsonNode, String, C) -> Unit): C {

        return parentNode.fieldNames().asSequence()
            .fold(initialValue) { collection, child ->
                val childNode = parentNode.get(child)
                // The top level has an empty path, so no leading dot is added; path "net" with
                // child "dns" gives "net.dns".
                val childPath = "${if (path.isBlank()) "" else "$path."}${child}"

                if (isTerminal(childNode)) {
                    nodeVisitor(childNode, childPath, collection)
                    collection
                } else {
                    runOverTerminalNodes(
                        parentNode = childNode.get("properties"),
                        path = childPath,
                        initialValue = collection,
                        nodeVisitor = nodeVisitor)
                }
            }
    }

    // Plain objects are descended into; dynamic objects and everything else are leaves.
    private fun isTerminal(jsonNode: JsonNode): Boolean {
        return if (jsonNode.get("type")?.textValue() == "object" && jsonNode.get("patternProperties") == null) {
            // A plain object without "dynamic" yields false and is descended into.
            jsonNode.get("dynamic")?.booleanValue() ?: false
        } else {
            true
        }
    }

    private fun isReadOnly(jsonNode: JsonNode): Boolean {
        return jsonNode.get("readonly")?.booleanValue() ?: false
    }

    /**
     * Each top-level key under the effective schema becomes the oid root, and only its local
     * properties are visited; the top-level key itself is never reported.
     */
    fun traverse(visitor: CosmosSchemaVisitor) {
        listOf(safeCosmos, virtualSettings).forEach { schema ->
            val node = schema.at(JsonSchemaUtils.EFF_SCHEMA_POINTER)
            if (node.isObject) {
                node.fields().forEach { (key, value) ->
                    visit(visitor, key, value.at(JsonSchemaUtils.LOCAL_PROPERTIES_POINTER))
                }
            }
        }
    }

    /**
     * "properties" is checked before "type", so a node that has both is descended into rather than
     * reported, and a node with neither is skipped.
     */
    private fun visit(visitor: CosmosSchemaVisitor, parentOid: String, parent: JsonNode) {
        parent.fields().forEach { (key, value) ->
            val properties = value.at(JsonSchemaUtils.LOCAL_PROPERTIES_POINTER)
            val type = value.at(JsonSchemaUtils.LOCAL_TYPE_POINTER)
            val oid = "$parentOid.$key"
            when {
                !properties.isMissingNode -> visit(visitor, oid, properties)
                !type.isMissingNode -> visitor.visitCosmosSetting(oid)
            }
        }
    }

    /**
     * Collects the paths of leaves whose "readonly" is not true.
     */
    private fun getNonReadOnlySettingsFromScheme(
        scheme: JsonNode): Set<String> {
        val jsonNode = scheme.at("/data/eff_schema")
        return runOverTerminalNodes(
            jsonNode,
            initialValue = mutableSetOf()) { childNode, childPath, nonReadOnlySettings ->
            if (!isReadOnly(childNode)) {
                nonReadOnlySettings.add(childPath)
            }
        }
    }
}
