/*
 * Defines the dotted setting keys for the Exchange protection settings, plus lists that group keys
 * by how their values are handled. Single keys are compile-time String constants; each group is a
 * read-only list from listOf, which Kotlin cannot mark const. SETTINGS_USING_TEMPLATES joins the
 * replacement and notification lists, and MATCH_LIST_TEMPLATE_SETTINGS joins the keyword, pattern
 * and email lists. Both joins are plain concatenations, so their order follows the order of the
 * parts and no entry is deduplicated.
 */
package com.telteno.fspms.api.mib.ess.exchange

/**
 * Each constant holds the full dotted path of one setting under the general branch, not just its
 * last segment, so changing any segment changes which setting the key names.
 */
const val EXCHANGE_ACTIVATED = "windows.microsoft.exchange.general.activated"
const val EXCHANGE_VERSION = "windows.microsoft.exchange.general.version"
const val NOTIFICATION_SENDER_ADDRESS =
    "windows.microsoft.exchange.general.notification_sender_address"
/**
 * The internal domains and senders keys are separate settings even though they share the general
 * prefix and differ only in the last segment.
 */
const val INTERNAL_DOMAINS = "windows.microsoft.exchange.general.internal_domains"
const val INTERNAL_SENDERS = "windows.microsoft.exchange.general.internal_senders"

/**
 * The quarantine keys share the prefix windows.microsoft.exchange.quarantine, and the group sits
 * beside the general branch rather than under it.
 */
const val QUARANTINE_STORAGE = "windows.microsoft.exchange.quarantine.quarantine_storage"
const val QUARANTINE_DEFAULT_RETENTION_PERIOD =
    "windows.microsoft.exchange.quarantine.default_retention_period"
const val QUARANTINE_CLEANUP_RULES = "windows.microsoft.exchange.quarantine.cleanup_rules"
/**
 * The size and item-count thresholds are two independent keys, and the notify key below is a
 * third, separate setting rather than part of either.
 */
const val QUARANTINE_SIZE_THRESHOLD = "windows.microsoft.exchange.quarantine.size_threshold"
const val QUARANTINE_ITEMS_THRESHOLD = "windows.microsoft.exchange.quarantine.items_threshold"
const val NOTIFY_WHEN_QUARANTINE_THRESHOLD_IS_REACHED =
    "windows.microsoft.exchange.quarantine.notify_when_quarantine_threshold_is_reached"
/**
 * The subject, body and description keys below append one more segment to this exact path, so they
 * sit as children of it in the dotted hierarchy. The same path is also written out as a literal
 * inside NOTIFICATION_TEMPLATE_SETTINGS instead of referring to this constant, so editing one
 * string leaves the other unchanged.
 */
const val QUARANTINE_RELEASED_MESSAGE_TEMPLATE =
    "windows.microsoft.exchange.quarantine.released_message_template"
/**
 * Formed as the template key plus the suffix subject; the body and description keys that follow
 * use the same pattern with their own suffixes.
 */
const val QUARANTINE_RELEASED_MESSAGE_TEMPLATE_SUBJECT =
    "windows.microsoft.exchange.quarantine.released_message_template.subject"
const val QUARANTINE_RELEASED_MESSAGE_TEMPLATE_BODY =
    "windows.microsoft.exchange.quarantine.released_message_template.body"
const val QUARANTINE_RELEASED_MESSAGE_TEMPLATE_DESCRIPTION =
    "windows.microsoft.exchange.quarantine.released_message_template.description"

/**
 * This single general key is kept apart from the per-feature keys in the lists below, which name
 * the settings that take a template as their value.
 */
const val NOTIFICATION_TEMPLATES = "windows.microsoft.exchange.general.message_templates"

/**
 * Three keys, all under storage_protection.manual, one each for attachment filtering, virus
 * scanning and grayware scanning. Each ends in replacement_template.id, while the notification
 * keys in the next list end in notification_to_recipient or notification_to_sender.
 */
val REPLACEMENT_TEMPLATE_SETTINGS = listOf(
    "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.replacement_template.id",
    "windows.microsoft.exchange.storage_protection.manual.virus_scanning.replacement_template.id",
    "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.replacement_template.id"
)

/**
 * Thirty-one keys. The first eighteen cover attachment filtering, virus scanning and grayware
 * scanning for inbound, outbound and internal transport, with a recipient and a sender key for
 * each. For example, three directions times three features times two targets gives 18. Next comes
 * the one quarantine released-message key. After it, six url_analysis keys and six
 * archive_processing keys cover the same three directions, with sender and recipient in either
 * order.
 */
val NOTIFICATION_TEMPLATE_SETTINGS = listOf(

    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.notification_to_sender",

    "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.notification_to_sender",

    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_sender",
    "windows.microsoft.exchange.quarantine.released_message_template",

    "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.inbound.url_analysis.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.outbound.url_analysis.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.outbound.url_analysis.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.outbound.archive_processing.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.outbound.archive_processing.notification_to_sender",
    "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_recipient",
    "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_sender"
)

/**
 * List plus list returns a new list, so this holds 3 + 31 = 34 keys, replacement keys first.
 * Kotlin initializes a file's top-level properties in declaration order, so this line must stay
 * below both lists it joins.
 */
val SETTINGS_USING_TEMPLATES = REPLACEMENT_TEMPLATE_SETTINGS + NOTIFICATION_TEMPLATE_SETTINGS


/**
 * The general key that sits beside the per-feature keys in the three match-list groups below,
 * which are joined at the end of the file.
 */
const val MATCH_LIST_TEMPLATES = "windows.microsoft.exchange.general.match_lists"

/**
 * Thirty-five keys. The first twenty-two are Exchange virus and grayware keys: do-not-notify,
 * do-not-quarantine and exclusion lists for transport and manual storage scanning. Four sharepoint
 * realtime upload and download exclusion lists follow, so this list is not limited to the Exchange
 * prefix. It ends with three do_not_notify_on_these_archives keys, three trusted_websites keys and
 * three denied_websites keys, one of each per transport direction.
 */
val KEYWORD_BASED_MATCH_LIST_SETTINGS = listOf(
    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.do_not_notify_on_these_infections",
    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.do_not_quarantine_these_infections",
    "windows.microsoft.exchange.transport_protection.internal.virus_scanning.do_not_notify_on_these_infections",
    "windows.microsoft.exchange.transport_protection.internal.virus_scanning.do_not_quarantine_these_infections",
    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.do_not_notify_on_these_infections",
    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.do_not_quarantine_these_infections",
    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.do_not_notify_on_these_grayware",
    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.do_not_quarantine_these_grayware",
    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.do_not_notify_on_these_grayware",
    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.do_not_quarantine_these_grayware",
    "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.do_not_notify_on_these_grayware",
    "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.do_not_quarantine_these_grayware",
    "windows.microsoft.exchange.transport_protection.inbound.grayware_scanning.exclusion_list",
    "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.exclusion_list",
    "windows.microsoft.exchange.transport_protection.outbound.grayware_scanning.exclusion_list",
    "windows.microsoft.exchange.storage_protection.manual.virus_scanning.do_not_quarantine_these_infections",
    "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.exclusion_list",
    "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.do_not_quarantine_these_grayware",
    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.exclusion_list",
    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.exclusion_list",
    "windows.microsoft.exchange.transport_protection.internal.virus_scanning.exclusion_list",
    "windows.microsoft.exchange.storage_protection.manual.virus_scanning.exclusion_list",

    "windows.microsoft.sharepoint.realtime.download.virus_scanning.exclusion_list",
    "windows.microsoft.sharepoint.realtime.upload.virus_scanning.exclusion_list",
    "windows.microsoft.sharepoint.realtime.download.grayware_scanning.exclusion_list",
    "windows.microsoft.sharepoint.realtime.upload.grayware_scanning.exclusion_list",

    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.do_not_notify_on_these_archives",
    "windows.microsoft.exchange.transport_protection.outbound.archive_processing.do_not_notify_on_these_archives",
    "windows.microsoft.exchange.transport_protection.internal.archive_processing.do_not_notify_on_these_archives",

    "windows.microsoft.exchange.transport_protection.inbound.url_analysis.trusted_websites",
    "windows.microsoft.exchange.transport_protection.outbound.url_analysis.trusted_websites",
    "windows.microsoft.exchange.transport_protection.internal.url_analysis.trusted_websites",

    "windows.microsoft.exchange.transport_protection.inbound.url_analysis.denied_websites",
    "windows.microsoft.exchange.transport_protection.outbound.url_analysis.denied_websites",
    "windows.microsoft.exchange.transport_protection.internal.url_analysis.denied_websites"
)


/**
 * Forty-nine keys. There are twenty-four included and excluded pairs for attachment, virus and
 * archive processing across transport directions and manual storage; the manual virus pair lists
 * excluded before included. Then come six attachment do-not-notify and do-not-quarantine keys,
 * four disallowed_files keys and one manual do-not-quarantine key. Eight sharepoint included and
 * excluded keys follow, and six ftr_exclusions keys close the list. The virus exclusion_list keys
 * are in the keyword list, while the included and excluded keys are here, so similar names can sit
 * in different groups.
 */
val PATTERN_BASED_MATCH_LIST_SETTINGS = listOf(
    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.included",
    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.excluded",
    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.included",
    "windows.microsoft.exchange.transport_protection.inbound.virus_scanning.excluded",
    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.included",
    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.excluded",
    "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.included",
    "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.excluded",
    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.included",
    "windows.microsoft.exchange.transport_protection.outbound.virus_scanning.excluded",
    "windows.microsoft.exchange.transport_protection.outbound.archive_processing.included",
    "windows.microsoft.exchange.transport_protection.outbound.archive_processing.excluded",
    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.included",
    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.excluded",
    "windows.microsoft.exchange.transport_protection.internal.virus_scanning.included",
    "windows.microsoft.exchange.transport_protection.internal.virus_scanning.excluded",
    "windows.microsoft.exchange.transport_protection.internal.archive_processing.included",
    "windows.microsoft.exchange.transport_protection.internal.archive_processing.excluded",
    "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.included",
    "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.excluded",
    "windows.microsoft.exchange.storage_protection.manual.archive_processing.included",
    "windows.microsoft.exchange.storage_protection.manual.archive_processing.excluded",
    "windows.microsoft.exchange.storage_protection.manual.virus_scanning.excluded",
    "windows.microsoft.exchange.storage_protection.manual.virus_scanning.included",

    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.do_not_notify_on_these_attachments",
    "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.do_not_quarantine_these_attachments",
    "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.do_not_notify_on_these_attachments",
    "windows.microsoft.exchange.transport_protection.outbound.attachment_filtering.do_not_quarantine_these_attachments",
    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.do_not_notify_on_these_attachments",
    "windows.microsoft.exchange.transport_protection.inbound.attachment_filtering.do_not_quarantine_these_attachments",

    "windows.microsoft.exchange.storage_protection.manual.archive_processing.disallowed_files",
    "windows.microsoft.exchange.transport_protection.inbound.archive_processing.disallowed_files",
    "windows.microsoft.exchange.transport_protection.outbound.archive_processing.disallowed_files",
    "windows.microsoft.exchange.transport_protection.internal.archive_processing.disallowed_files",

    "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.do_not_quarantine_these_attachments",

    "windows.microsoft.sharepoint.realtime.download.virus_scanning.included",
    "windows.microsoft.sharepoint.realtime.download.virus_scanning.excluded",
    "windows.microsoft.sharepoint.realtime.download.archive_processing.included",
    "windows.microsoft.sharepoint.realtime.download.archive_processing.excluded",
    "windows.microsoft.sharepoint.realtime.upload.virus_scanning.included",
    "windows.microsoft.sharepoint.realtime.upload.virus_scanning.excluded",
    "windows.microsoft.sharepoint.realtime.upload.archive_processing.included",
    "windows.microsoft.sharepoint.realtime.upload.archive_processing.excluded",

    "windows.microsoft.exchange.transport_protection.inbound.ftr_exclusions",
    "windows.microsoft.exchange.transport_protection.outbound.ftr_exclusions",
    "windows.microsoft.exchange.transport_protection.internal.ftr_exclusions",
    "windows.microsoft.sharepoint.realtime.download.ftr_exclusions",
    "windows.microsoft.sharepoint.realtime.upload.ftr_exclusions",
    "windows.microsoft.exchange.storage_protection.manual.ftr_exclusions"
)

/**
 * Ten keys. Trusted senders and recipients appear once for each of the three transport directions,
 * which gives six. The four spam_control keys exist only for inbound traffic.
 */
val EMAIL_BASED_MATCH_LIST_SETTINGS = listOf(
    "windows.microsoft.exchange.transport_protection.inbound.trusted_senders",
    "windows.microsoft.exchange.transport_protection.inbound.trusted_recipients",
    "windows.microsoft.exchange.transport_protection.outbound.trusted_senders",
    "windows.microsoft.exchange.transport_protection.outbound.trusted_recipients",
    "windows.microsoft.exchange.transport_protection.internal.trusted_senders",
    "windows.microsoft.exchange.transport_protection.internal.trusted_recipients",

    "windows.microsoft.exchange.transport_protection.inbound.spam_control.blocked_senders",
    "windows.microsoft.exchange.transport_protection.inbound.spam_control.blocked_recipients",
    "windows.microsoft.exchange.transport_protection.inbound.spam_control.safe_senders",
    "windows.microsoft.exchange.transport_protection.inbound.spam_control.safe_recipients"
)

/**
 * Concatenated in keyword, pattern, email order, giving 35 + 49 + 10 = 94 keys with no
 * deduplication. Like the combined list above, it must stay below its three parts so they are
 * initialized first.
 */
val MATCH_LIST_TEMPLATE_SETTINGS =
    KEYWORD_BASED_MATCH_LIST_SETTINGS + PATTERN_BASED_MATCH_LIST_SETTINGS + EMAIL_BASED_MATCH_LIST_SETTINGS
