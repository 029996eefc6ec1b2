/*
 * Models one URI category row in a policy table: a category name plus a flag saying whether it is
 * disallowed. The row shows the flag as text beside a label that ResourceUtils looks up by the
 * category name. The JSON output holds only the bare flag. The nested Category enum lists the
 * known category ids as lowercase strings.
 */
package com.telteno.fspms.api.linux

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.write
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.policy.CosmosTableItem

@JsonIgnoreProperties(ignoreUnknown = true)
data class ForbiddenUriCategory(
    val disallowed: Boolean,
    val categoryName: String
) : CosmosTableItem(),
    JsonSerializable {

    /**
     * The category name doubles as the row name.
     */
    override val name: String = categoryName

    /**
     * A disallowed category shows "true" in the first cell, and the raw category name is the
     * lookup key for the second cell.
     */
    override val columnVisualRepresentations = listOf(disallowed.toString(), ResourceUtils.getResourceString(categoryName))

    /**
     * Each id is the constant's name in lowercase, and nothing in this class checks categoryName
     * against these ids.
     */
    enum class Category(val id: String) {
        ABORTION("abortion"),
        ADSERVING("adserving"),
        ADULT("adult"),
        ANONYMIZERS("anonymizers"),
        AUCTIONS("auctions"),
        BANKING("banking"),
        BLOGS("blogs"),
        CHAT("chat"),
        DATING("dating"),
        DISTURBING("disturbing"),
        DRUGS("drugs"),
        ENTERTAINMENT("entertainment"),
        FILE_SHARING("file_sharing"),
        FORUM("forum"),
        GAMBLING("gambling"),
        GAMES("games"),
        HATE("hate"),
        ILLEGAL("illegal"),
        PAYMENTSERVICE("paymentservice"),
        SHOPPING("shopping"),
        SPAM("spam"),
        TRAVEL("travel"),
        VIOLENCE("violence"),
        WAREZ("warez"),
        WEAPONS("weapons"),
        WEBMAIL("webmail"),
        JOB_SEARCH("job_search"),
        SEARCH_ENGINES("search_engines"),
        STREAMING_MEDIA("streaming_media"),
        SOCIAL_NETWORKING("social_networking"),
        SOFTWARE_DOWNLOAD("software_download"),
        ALCOHOL_AND_TOBACCO("alcohol_and_tobacco"),
        TRACKING_COOKIE("tracking_cookie"),
        TRACKING_DOMAIN("tracking_domain"),
        TRACKING_OBJECT("tracking_object"),
        TRACKING_SCRIPT("tracking_script")
    }

    override fun writeJson(json: JsonGenerator) {
        // Writes a lone boolean value rather than an object, so the category name is not part of
        // the output.
        json.write(disallowed)
    }
}
