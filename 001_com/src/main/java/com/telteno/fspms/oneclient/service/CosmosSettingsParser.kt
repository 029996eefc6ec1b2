/*
 * Validates a settings JSON document against the supplied schema and turns selected settings into
 * a map from policy oid to policy value string. The schema is fetched from the supplier on every
 * parse call. The mapping list is fixed at construction, and the injected constructor supplies
 * exactly one mapping.
 */
package com.telteno.fspms.oneclient.service

import com.fasterxml.jackson.databind.JsonNode
import com.networknt.schema.ValidationMessage

import java.util.HashSet
import java.util.function.Supplier

import javax.inject.Inject

import org.springframework.stereotype.Component

/**
 * Parses json settings and converts it using setting to policy mappings
 */
@Component
class CosmosSettingsParser internal constructor(
    private val schemaSupplier: Supplier<CosmosSchema>,
    private val settingToPolicyMappings: List<SettingToPolicyMapping>
) {

    /**
     * Injection entry point. Its single mapping turns a node that asBoolean reads as true into "1"
     * and any other node into "0".
     */
    @Inject
    constructor(schemaSupplier: Supplier<CosmosSchema>) : this(
        schemaSupplier, listOf(
            SettingToPolicyMapping(
                "windows.realtime_scanning.scanning_enabled",
                "1.3.6.1.4.1.2213.12.1.111.2.10"
            ) { if (it.asBoolean()) "1" else "0" }
        )
    )

    /**
     * Maps [settings] into Policy
     */
    fun parseSettings(settings: JsonNode): Map<String, String> {
        val validationErrors = HashSet<ValidationMessage>()

        val values = settings.at(JsonSchemaUtils.VALUES_POINTER)
        // Only the subtree at VALUES_POINTER is validated, while the mappings below read from the
        // whole settings node.
        validationErrors.addAll(schemaSupplier.get().validate(values))
        if (validationErrors.isNotEmpty())
            throw CosmosSettingsValidationException(
                "Invalid settings were passed to parser",
                validationErrors.map {
                    CosmosSettingsValidationException.CosmosSettingError(it.path, it.message)
                }.toSet()
            )

        // A mapping whose pointer finds no node is skipped, so absent settings produce no entry
        // and may leave the map empty.
        return settingToPolicyMappings
            .mapNotNull { mapping ->
                settings.at(mapping.settingPointer)
                    .takeIf { !it.isMissingNode }
                    ?.let {
                        Pair(mapping.oid, mapping.map(it))
                    }
            }
            .toMap()
    }
}
