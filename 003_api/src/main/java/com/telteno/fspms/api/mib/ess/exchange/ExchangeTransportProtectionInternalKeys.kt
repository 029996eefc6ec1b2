/*
 * Defines string constants that act as setting keys for internal transport protection. Each key is
 * a dotted path under one shared prefix. A few general keys sit directly after "internal.".
 * Feature groups add one more segment: attachment_filtering, virus_scanning, grayware_scanning,
 * archive_processing and url_analysis. Every declaration is a top-level const val String, so
 * Kotlin inlines its value at each use site, and Java callers reach it through the
 * ExchangeTransportProtectionInternalKeysKt class. Changing a value therefore takes effect in
 * another module only after that module is recompiled.
 */
package com.telteno.fspms.api.mib.ess.exchange

/**
 * The string value is the key, not the constant name: renaming a constant keeps the key, while
 * editing the text creates a different key. The senders and recipients keys differ only in their
 * last segment and sit outside any feature group.
 */
const val INTERNAL_TRUSTED_SENDERS: String = "windows.microsoft.exchange.transport_protection.internal.trusted_senders"
const val INTERNAL_TRUSTED_RECIPIENTS: String = "windows.microsoft.exchange.transport_protection.internal.trusted_recipients"

/**
 * A single top-level key with no group segment, unlike the feature-specific action keys further
 * down, which all carry a group segment before the action name.
 */
const val INTERNAL_ACTION_ON_MALFORMED_MAILS: String = "windows.microsoft.exchange.transport_protection.internal.action_on_malformed_mails"

/**
 * A limit key paired with the action key on the next line. The pair lives directly under
 * "internal.", whereas the matching nested-archive pair is placed under archive_processing.
 */
const val INTERNAL_MAX_NESTED_MESSAGES: String = "windows.microsoft.exchange.transport_protection.internal.max_nested_messages"
const val INTERNAL_ACTION_ON_MAX_NESTED_MESSAGES: String = "windows.microsoft.exchange.transport_protection.internal.action_on_max_nested_messages"

/**
 * Another top-level pair: one key for quarantining problematic messages and one for notifying an
 * administrator about them; the two share the problematic_messages ending but neither is a prefix
 * of the other.
 */
const val INTERNAL_QUARANTINE_PROBLEMATIC_MESSAGES: String = "windows.microsoft.exchange.transport_protection.internal.quarantine_problematic_messages"
const val INTERNAL_ADMIN_NOTIFICATION_ON_PROBLEMATIC_MESSAGES: String = "windows.microsoft.exchange.transport_protection.internal.admin_notification_on_problematic_messages"

/**
 * use_ftr and ftr_exclusions are separate top-level keys; although both contain ftr, neither
 * string starts with the other, so they cannot be confused by a prefix comparison.
 */
const val INTERNAL_USE_FTR: String = "windows.microsoft.exchange.transport_protection.internal.use_ftr"
const val INTERNAL_FTR_EXCLUSIONS: String = "windows.microsoft.exchange.transport_protection.internal.ftr_exclusions"

/**
 * Starts the attachment_filtering group; every key from here through the administrator key shares
 * the "internal.attachment_filtering." stem, beginning with the group's enabled switch.
 */
const val INTERNAL_ATTACHMENT_FILTERING_ENABLED: String = "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.enabled"
/**
 * Included and excluded are sibling keys with the same stem, so the two scope settings of this
 * group differ only in their final segment.
 */
const val INTERNAL_ATTACHMENT_INCLUDED: String = "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.included"
const val INTERNAL_ATTACHMENT_EXCLUDED: String = "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.excluded"
const val INTERNAL_ATTACHMENT_ACTION: String = "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.action"
const val INTERNAL_ATTACHMENT_QUARANTINE: String = "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.quarantine"
/**
 * The constant name spans two lines only for length; the value is still one unbroken string.
 */
const val INTERNAL_ATTACHMENT_DO_NOT_QUARANTINE_THESE_ATTACHMENTS: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.do_not_quarantine_these_attachments"
/**
 * This base key is a leading substring of the three keys after it, which append ".subject",
 * ".body" and ".description". A key compared only by its start would therefore also match those
 * children, so keys must be compared whole to be told apart.
 */
const val INTERNAL_ATTACHMENT_NOTIFICATION_TO_RECIPIENT: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_recipient"
const val INTERNAL_ATTACHMENT_NOTIFICATION_TO_RECIPIENT_SUBJECT: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_recipient.subject"
const val INTERNAL_ATTACHMENT_NOTIFICATION_TO_RECIPIENT_BODY: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_recipient.body"
const val INTERNAL_ATTACHMENT_NOTIFICATION_TO_RECIPIENT_DESCRIPTION: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_recipient.description"
/**
 * The sender notification keys follow the same base-plus-three-children layout as the recipient
 * ones, with notification_to_sender as the base segment.
 */
const val INTERNAL_ATTACHMENT_NOTIFICATION_TO_SENDER: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_sender"
const val INTERNAL_ATTACHMENT_NOTIFICATION_TO_SENDER_SUBJECT: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_sender.subject"
const val INTERNAL_ATTACHMENT_NOTIFICATION_TO_SENDER_BODY: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_sender.body"
const val INTERNAL_ATTACHMENT_NOTIFICATION_TO_SENDER_DESCRIPTION: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notification_to_sender.description"
/**
 * A list key with its own segment, separate from the do_not_quarantine list above, so exceptions
 * for notifying and for quarantining are kept under different keys.
 */
const val INTERNAL_ATTACHMENT_DO_NOT_NOTIFY_ON_THESE_ATTACHMENTS: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.do_not_notify_on_these_attachments"
/**
 * Last attachment_filtering key; the administrator flag has no child keys, unlike the sender and
 * recipient notification keys.
 */
const val INTERNAL_ATTACHMENT_NOTIFY_ADMINISTRATOR: String =
        "windows.microsoft.exchange.transport_protection.internal.attachment_filtering.notify_administrator"

/**
 * Starts the virus_scanning group, which repeats the attachment_filtering layout of enabled,
 * scope, action, quarantine and notification keys under its own segment.
 */
const val INTERNAL_VIRUS_SCANNING_ENABLED: String = "windows.microsoft.exchange.transport_protection.internal.virus_scanning.enabled"
const val INTERNAL_VIRUS_SCANNING_INCLUDED: String = "windows.microsoft.exchange.transport_protection.internal.virus_scanning.included"
const val INTERNAL_VIRUS_SCANNING_EXCLUDED: String = "windows.microsoft.exchange.transport_protection.internal.virus_scanning.excluded"
/**
 * exclusion_list sits beside the excluded key on the line above; they are two distinct keys whose
 * values differ only in the final segment.
 */
const val INTERNAL_VIRUS_SCANNING_EXCLUSION_LIST: String = "windows.microsoft.exchange.transport_protection.internal.virus_scanning.exclusion_list"
/**
 * attempt_to_disinfect appears in no other group in this file.
 */
const val INTERNAL_VIRUS_SCANNING_ATTEMPT_TO_DISINFECT: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.attempt_to_disinfect"
const val INTERNAL_VIRUS_SCANNING_ACTION: String = "windows.microsoft.exchange.transport_protection.internal.virus_scanning.action"
const val INTERNAL_VIRUS_SCANNING_QUARANTINE: String = "windows.microsoft.exchange.transport_protection.internal.virus_scanning.quarantine"
/**
 * The exception-list segment ends in "infections" here, where the attachment group uses
 * "attachments" and the grayware group uses "grayware".
 */
const val INTERNAL_VIRUS_SCANNING_DO_NOT_QUARANTINE_THESE_INFECTIONS: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.do_not_quarantine_these_infections"
/**
 * Recipient notification base key; the three keys after it extend this exact string with subject,
 * body and description segments.
 */
const val INTERNAL_VIRUS_SCANNING_NOTIFICATION_TO_RECIPIENT: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_recipient"
const val INTERNAL_VIRUS_SCANNING_NOTIFICATION_TO_RECIPIENT_SUBJECT: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_recipient.subject"
const val INTERNAL_VIRUS_SCANNING_NOTIFICATION_TO_RECIPIENT_BODY: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_recipient.body"
const val INTERNAL_VIRUS_SCANNING_NOTIFICATION_TO_RECIPIENT_DESCRIPTION: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_recipient.description"
/**
 * Sender notification base key, followed by its own subject, body and description children.
 */
const val INTERNAL_VIRUS_SCANNING_NOTIFICATION_TO_SENDER: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_sender"
const val INTERNAL_VIRUS_SCANNING_NOTIFICATION_TO_SENDER_SUBJECT: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_sender.subject"
const val INTERNAL_VIRUS_SCANNING_NOTIFICATION_TO_SENDER_BODY: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_sender.body"
const val INTERNAL_VIRUS_SCANNING_NOTIFICATION_TO_SENDER_DESCRIPTION: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notification_to_sender.description"
/**
 * Notification exception list for this group, kept apart from the quarantine exception list
 * declared above it.
 */
const val INTERNAL_VIRUS_SCANNING_DO_NOT_NOTIFY_ON_THESE_INFECTIONS: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.do_not_notify_on_these_infections"
const val INTERNAL_VIRUS_SCANNING_NOTIFY_ADMINISTRATOR: String =
        "windows.microsoft.exchange.transport_protection.internal.virus_scanning.notify_administrator"

/**
 * Starts the grayware_scanning group, which has an enabled switch, an action and an
 * exclusion_list. It has no included, excluded or attempt_to_disinfect keys.
 */
const val INTERNAL_GRAYWARE_SCANNING_ENABLED: String = "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.enabled"
const val INTERNAL_GRAYWARE_SCANNING_ACTION: String = "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.action"
const val INTERNAL_GRAYWARE_SCANNING_EXCLUSION_LIST: String = "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.exclusion_list"
const val INTERNAL_GRAYWARE_SCANNING_QUARANTINE: String = "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.quarantine"
/**
 * This group's quarantine exception list uses "grayware" as its final word.
 */
const val INTERNAL_GRAYWARE_SCANNING_DO_NOT_QUARANTINE_THESE_GRAYWARE: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.do_not_quarantine_these_grayware"
/**
 * Recipient notification keys for grayware, again a base key followed by subject, body and
 * description extensions.
 */
const val INTERNAL_GRAYWARE_SCANNING_NOTIFICATION_TO_RECIPIENT: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_recipient"
const val INTERNAL_GRAYWARE_SCANNING_NOTIFICATION_TO_RECIPIENT_SUBJECT: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_recipient.subject"
const val INTERNAL_GRAYWARE_SCANNING_NOTIFICATION_TO_RECIPIENT_BODY: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_recipient.body"
const val INTERNAL_GRAYWARE_SCANNING_NOTIFICATION_TO_RECIPIENT_DESCRIPTION: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_recipient.description"
const val INTERNAL_GRAYWARE_SCANNING_NOTIFICATION_TO_SENDER: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_sender"
const val INTERNAL_GRAYWARE_SCANNING_NOTIFICATION_TO_SENDER_SUBJECT: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_sender.subject"
const val INTERNAL_GRAYWARE_SCANNING_NOTIFICATION_TO_SENDER_BODY: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_sender.body"
const val INTERNAL_GRAYWARE_SCANNING_NOTIFICATION_TO_SENDER_DESCRIPTION: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notification_to_sender.description"
/**
 * The notification exception list for grayware mirrors the quarantine one above, differing only in
 * the do_not_notify_on wording.
 */
const val INTERNAL_GRAYWARE_SCANNING_DO_NOT_NOTIFY_ON_THESE_GRAYWARE: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.do_not_notify_on_these_grayware"
const val INTERNAL_GRAYWARE_SCANNING_NOTIFY_ADMINISTRATOR: String =
        "windows.microsoft.exchange.transport_protection.internal.grayware_scanning.notify_administrator"

/**
 * Starts the archive_processing group with an enabled switch and an included/excluded scope pair.
 */
const val INTERNAL_ARCHIVE_PROCESSING_ENABLED: String = "windows.microsoft.exchange.transport_protection.internal.archive_processing.enabled"
const val INTERNAL_ARCHIVE_PROCESSING_INCLUDED: String = "windows.microsoft.exchange.transport_protection.internal.archive_processing.included"
const val INTERNAL_ARCHIVE_PROCESSING_EXCLUDED: String = "windows.microsoft.exchange.transport_protection.internal.archive_processing.excluded"

/**
 * The constant name omits ARCHIVE_PROCESSING, but its value still sits under the
 * archive_processing segment, so the group has to be read from the string rather than the name.
 */
const val INTERNAL_MAX_NESTED_ARCHIVES: String = "windows.microsoft.exchange.transport_protection.internal.archive_processing.max_nested_archives"
const val INTERNAL_ACTION_ON_MAX_NESTED_ARCHIVES: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.action_on_max_nested_archives"
/**
 * This group has no single action key. Each archive condition has its own action_on_ key: nested
 * depth, password protection and disallowed files.
 */
const val INTERNAL_ACTION_ON_PASSWORD_PROTECTED_ARCHIVES: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.action_on_password_protected_archives"

/**
 * The disallowed-files keys form three parts: a detection switch, the list of disallowed files,
 * and the action key two declarations below.
 */
const val INTERNAL_DETECT_DISALLOWED_FILES_INSIDE_ARCHIVES: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.detect_disallowed_files_inside_archives"
const val INTERNAL_ARCHIVE_PROCESSING_DISALLOWED_FILES: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.disallowed_files"
const val INTERNAL_ACTION_ON_ARCHIVES_WITH_DISALLOWED_FILES: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.action_on_archives_with_disallowed_files"

/**
 * Quarantine and administrator keys for archive processing. This group declares a do-not-notify
 * list but no do-not-quarantine list.
 */
const val INTERNAL_ARCHIVE_PROCESSING_QUARANTINE: String = "windows.microsoft.exchange.transport_protection.internal.archive_processing.quarantine"
const val INTERNAL_ARCHIVE_PROCESSING_NOTIFY_ADMINISTRATOR: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.notify_administrator"
const val INTERNAL_ARCHIVE_PROCESSING_NOTIFICATION_TO_RECIPIENT: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_recipient"
const val INTERNAL_ARCHIVE_PROCESSING_NOTIFICATION_TO_RECIPIENT_SUBJECT: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_recipient.subject"
const val INTERNAL_ARCHIVE_PROCESSING_NOTIFICATION_TO_RECIPIENT_BODY: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_recipient.body"
const val INTERNAL_ARCHIVE_PROCESSING_NOTIFICATION_TO_RECIPIENT_DESCRIPTION: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_recipient.description"
const val INTERNAL_ARCHIVE_PROCESSING_NOTIFICATION_TO_SENDER: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_sender"
/**
 * The body key is declared before the subject key here. Declaration order of top-level constants
 * has no effect, because each key is read only through its own string value.
 */
const val INTERNAL_ARCHIVE_PROCESSING_NOTIFICATION_TO_SENDER_BODY: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_sender.body"
const val INTERNAL_ARCHIVE_PROCESSING_NOTIFICATION_TO_SENDER_SUBJECT: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_sender.subject"
const val INTERNAL_ARCHIVE_PROCESSING_NOTIFICATION_TO_SENDER_DESCRIPTION: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.notification_to_sender.description"
/**
 * Last archive_processing key; its exception list ends in "archives".
 */
const val INTERNAL_ARCHIVE_PROCESSING_DO_NOT_NOTIFY_ON_THESE_ARCHIVES: String =
        "windows.microsoft.exchange.transport_protection.internal.archive_processing.do_not_notify_on_these_archives"

/**
 * Starts the url_analysis group with an enabled switch and an action key.
 */
const val INTERNAL_URL_ANALYSIS_ENABLED: String = "windows.microsoft.exchange.transport_protection.internal.url_analysis.enabled"
const val INTERNAL_URL_ANALYSIS_ACTION: String = "windows.microsoft.exchange.transport_protection.internal.url_analysis.action"
/**
 * The sender notification keys come before the recipient ones in this group; as with every key
 * here, only the string values matter, not their order.
 */
const val INTERNAL_URL_ANALYSIS_NOTIFICATION_TO_SENDER: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_sender"
const val INTERNAL_URL_ANALYSIS_NOTIFICATION_TO_SENDER_SUBJECT: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_sender.subject"
const val INTERNAL_URL_ANALYSIS_NOTIFICATION_TO_SENDER_BODY: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_sender.body"
const val INTERNAL_URL_ANALYSIS_NOTIFICATION_TO_SENDER_DESCRIPTION: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_sender.description"
/**
 * Recipient notification base key for URL analysis, followed by its subject, body and description
 * extensions.
 */
const val INTERNAL_URL_ANALYSIS_NOTIFICATION_TO_RECIPIENT: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_recipient"
const val INTERNAL_URL_ANALYSIS_NOTIFICATION_TO_RECIPIENT_SUBJECT: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_recipient.subject"
const val INTERNAL_URL_ANALYSIS_NOTIFICATION_TO_RECIPIENT_BODY: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_recipient.body"
const val INTERNAL_URL_ANALYSIS_NOTIFICATION_TO_RECIPIENT_DESCRIPTION: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.notification_to_recipient.description"
const val INTERNAL_URL_ANALYSIS_NOTIFY_ADMINISTRATOR: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.notify_administrator"
/**
 * Quarantine flag for URL analysis; this group declares no quarantine or notification exception
 * lists.
 */
const val INTERNAL_URL_ANALYSIS_QUARANTINE: String = "windows.microsoft.exchange.transport_protection.internal.url_analysis.quarantine"
/**
 * The trusted_websites and denied_websites pair appears only in the url_analysis group and closes
 * the file.
 */
const val INTERNAL_URL_ANALYSIS_TRUSTED_WEBSITES: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.trusted_websites"
const val INTERNAL_URL_ANALYSIS_DENIED_WEBSITES: String =
        "windows.microsoft.exchange.transport_protection.internal.url_analysis.denied_websites"
