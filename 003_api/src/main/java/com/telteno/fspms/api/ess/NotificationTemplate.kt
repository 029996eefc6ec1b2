/*
 * Defines a notification template profile holding subject, body and description text, plus a
 * lookup that returns one chosen field from the template with a given id.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.policy.profiles.Profile

data class NotificationTemplate(
        @JsonProperty("template_name") override val name: String,
        val enabled: Boolean,
        val subject: String,
        val body: String,
        val description: String
) : Profile<NotificationTemplate>() {
    /**
     * The oid is ignored; only the enabled flag decides.
     */
    override fun isApplicableFor(oid: String) = enabled

    override fun cloneProfile(cloneName: String): NotificationTemplate =
            copy(name = cloneName)

    override fun withName(name: String): NotificationTemplate =
            copy(name = name)

    override val columnVisualRepresentations: List<String?> get() =
            listOf(enabled.toString(), name, subject, body, description, null)
}

const val NO_MESSAGE_ID = "no_message"

/**
 * An unknown id yields an empty string; with no field argument, the body is returned.
 */
fun getFieldById(
        id: String,
        templates: List<NotificationTemplate>,
        notificationField: NotificationField = NotificationField.BODY
): String = templates.firstOrNull { it.id == id }?.let { notificationField.getValue(it) } ?: ""
