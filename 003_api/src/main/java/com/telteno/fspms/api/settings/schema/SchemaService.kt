/*
 * Contract giving the user-changeable policies and both plain and localized default settings.
 */
package com.telteno.fspms.api.settings.schema

interface SchemaService {
    val userChangeablePolicies: Set<String>

    val defaultSettings: DefaultSettings

    val localizedDefaultSettings: DefaultSettings
}
