/*
 * A notification template is a named profile whose JSON name comes from template_name.
 * cloneProfile and withName both return a copy under the new name.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.db.migration.Profile

data class NotificationTemplate(
        @JsonProperty("template_name")
        override val name: String,
        val enabled: Boolean,
        val subject: String,
        val body: String,
        val description: String) : Profile<NotificationTemplate>() {

    /**
     * Unlike match list templates, a disabled notification template applies to no oid.
     */
    override fun isApplicableFor(oid: String) = enabled

    override fun cloneProfile(cloneName: String) = copy(name = cloneName)

    override fun withName(name: String) = copy(name = name)

    /**
     * Row cells are enabled, name, subject, body and description, followed by a null last cell.
     */
    override fun getColumnVisualRepresentations() = listOf(
            this.enabled.toString(),
            this.name,
            this.subject,
            this.body,
            this.description, null)
}
