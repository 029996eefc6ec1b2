/*
 * Lists the categories a quarantined item can fall under, each with its lowercase string id.
 */
package com.telteno.fspms.api.ess

import com.telteno.common.lang.DisplayableEntity

enum class QuarantineCategory(override val id: String) : DisplayableEntity {
    INFECTED("infected"),
    SUSPICIOUS("suspicious"),
    DISALLOWED_ATTACHMENTS("disallowed_attachments"),
    SPAM("spam"),
    SCAN_FAILURE("scan_failure"),
    GRAYWARE("grayware")
}
