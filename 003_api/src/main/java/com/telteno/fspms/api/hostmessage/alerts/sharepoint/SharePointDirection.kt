/*
 * Names the two directions a SharePoint alert can have; the JSON strings "download" and "upload"
 * map to them.
 */
package com.telteno.fspms.api.hostmessage.alerts.sharepoint

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.DisplayableEntity

enum class SharePointDirection(override val id: String) : DisplayableEntity {
    @JsonProperty("download") DOWNLOAD("download"),
    @JsonProperty("upload") UPLOAD("upload");
}
