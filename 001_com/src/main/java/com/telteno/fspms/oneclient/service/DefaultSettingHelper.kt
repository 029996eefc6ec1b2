/*
 * Builds the fixed list of custom default settings for replacement, notification and match-list
 * template oids, and picks how to read a default value out of a setting node. Each default is
 * stored as a JSON-encoded string, so the text replacement_text is stored with surrounding quotes.
 * getDefaultValue uses a per-oid custom parser when one is registered and the plain "default"
 * field reader otherwise.
 */
package com.telteno.fspms.oneclient.service

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.TextNode
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.mib.ess.exchange.MATCH_LIST_TEMPLATE_SETTINGS
import com.telteno.fspms.api.mib.ess.exchange.NOTIFICATION_TEMPLATE_SETTINGS
import com.telteno.fspms.api.mib.ess.exchange.REPLACEMENT_TEMPLATE_SETTINGS
import com.telteno.fspms.api.settings.schema.DefaultSetting
import com.telteno.fspms.api.settings.schema.SettingTypeFactory

/**
 * Only the alert filter list oid has a custom parser; every other oid falls back to
 * DefaultSettingParser.
 */
private val CUSTOM_DEFAULT_SETTING_PARSERS: Map<String, DefaultSettingParser> = mapOf(
    "windows.alerts.recipients.dis.filters.off.list" to AlertFilteringRuleParser()
)

/**
 * Computed once when this file's top-level properties are initialized, whereas
 * createCustomDefaults builds a new list on each call.
 */
val CUSTOM_DEFAULTS = createCustomDefaults()

/**
 * Order is replacement defaults, then notification defaults, then match-list defaults. Each pair's
 * key is the same oid that is given to its DefaultSetting.
 */
fun createCustomDefaults(): List<Pair<String, DefaultSetting>> =
    createNotificationDefaults() + createMatchListDefaults()

private fun createNotificationDefaults(): List<Pair<String, DefaultSetting>> {
    // Every replacement template oid gets the same default text, serialized from a TextNode into a
    // quoted JSON string.
    val replacements = REPLACEMENT_TEMPLATE_SETTINGS.map {
        Pair(
            it,
            DefaultSetting(
                it,
                JsonUtils.objectMapper().writeValueAsString(TextNode("replacement_text")),
                false,
                SettingTypeFactory.SettingType()
            )
        )
    }

    // Same shape as the replacements, with no_message as the default for every notification
    // template.
    val notifications = NOTIFICATION_TEMPLATE_SETTINGS.map {
        Pair(
            it,
            DefaultSetting(
                it,
                JsonUtils.objectMapper().writeValueAsString(TextNode("no_message")),
                false,
                SettingTypeFactory.SettingType()
            )
        )
    }
    return replacements + notifications
}

// Match lists that come with non-empty built-in defaults; any other match list defaults to "nothing".
private fun createMatchListDefaults(): List<Pair<String, DefaultSetting>> {
    // Kotlin strings are serialized the same way as the TextNodes above. For example, the inbound
    // attachment filtering list gets disallowed_inbound_files in quotes, and any oid not named in
    // the when gets nothing in quotes.
    return MATCH_LIST_TEMPLATE_SETTINGS.map {
        Pair(
            it,
            DefaultSetting(
                it,
                JsonUtils.objectMapper().writeValueAsString(
                    when (it) {
                        "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.included",
                        "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.included" ->
                            "disallowed_inbound_files"
                        "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.do_not_quarantine_these_infections",
                        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.do_not_quarantine_these_infections",
                        "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.do_not_quarantine_these_infections" ->
                            "mass_mailer_worms"
                        "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.included",
                        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.included",
                        "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.included" ->
                            "unsafe_files"
                        "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.do_not_notify_on_these_infections",
                        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.do_not_notify_on_these_infections",
                        "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.do_not_notify_on_these_infections" ->
                            "mass_mailer_worms"
                        "windows.microsoft.exchange.transport_protection.outbound.archive_processing.included",
                        "windows.microsoft.exchange.transport_protection.internal.archive_processing.included",
                        "windows.microsoft.exchange.transport_protection.inbound.archive_processing.included",
                        "windows.microsoft.exchange.storage_protection.manual.archive_processing.included",
                        "windows.microsoft.exchange.storage_protection.manual.virus_scanning.included",
                        "windows.microsoft.sharepoint.realtime.download.virus_scanning.included",
                        "windows.microsoft.sharepoint.realtime.download.archive_processing.included",
                        "windows.microsoft.sharepoint.realtime.upload.virus_scanning.included",
                        "windows.microsoft.sharepoint.realtime.upload.archive_processing.included" ->
                            "unsafe_files"
                        else -> "nothing"
                    }
                ),
                false,
                SettingTypeFactory.SettingType()
            )
        )
    }
}

/**
 * For an oid without a custom parser, a new DefaultSettingParser is created on each call. It
 * returns the node's "default" child, or null when that field is absent.
 */
fun getDefaultValue(oid: String, settingNode: JsonNode): JsonNode? {
    return CUSTOM_DEFAULT_SETTING_PARSERS.getOrDefault(oid, DefaultSettingParser())
        .getDefaultValue(settingNode)
}
