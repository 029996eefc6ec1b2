/*
 * Names the text fields of a notification template, each pairing an id with a getter for that
 * field.
 */
package com.telteno.fspms.api.ess

import com.telteno.common.lang.Entity

enum class NotificationField(
        override val id: String,
        val getValue: (NotificationTemplate) -> String) : Entity<String> {
    SUBJECT("subject", NotificationTemplate::subject),
    BODY("body", NotificationTemplate::body),
    DESCRIPTION("description", NotificationTemplate::description)
}
