/*
 * Holds one mailbox scanning task's settings, with defaults for every property, and maps them
 * through Jackson using snake_case names while ignoring unknown keys. As a CosmosTableItem it
 * gives display strings for a table row. As a TaskPartSerializer its writeJson emits a
 * hand-ordered JSON object. It passes the given notification templates and match lists down, so
 * ftrExclusions and the four nested setting parts can be resolved against them.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.json.util.field
import com.telteno.common.json.util.serializableField
import com.telteno.common.json.util.write
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.policy.CosmosTableItem
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ScanningSettings (
    var enabled: Boolean = true,
    override var name: String = "",
    var frequency: String = "once",
    var firstStartTime: Long = Instant.now().epochSecond,
    var processMailboxes: String = "all",
    var includedMailboxes: List<String> = emptyList(),
    var excludedMailboxes: List<String> = emptyList(),
    var processPublicFolders: String = "all",
    var includedFolders: List<EssFolder> = emptyList(),
    var excludedFolders: List<EssFolder> = emptyList(),
    var incrementalScanning: Boolean = true,
    var testMode: Boolean = false,
    var useFtr: Boolean = true,
    var ftrExclusions: String = "nothing",
    var maxNestedMessages: Int = 3,
    val attachmentFiltering: AttachmentFiltering = AttachmentFiltering(),
    val virusScanning: VirusScanning = VirusScanning(),
    val archiveProcessing: ArchiveProcessing = ArchiveProcessing(),
    val graywareScanning: GraywareScanning = GraywareScanning(),
    val adminUserCredentials: String = ""
) : CosmosTableItem(), TaskPartSerializer
{
    // Kept out of Jackson mapping; the zone is the host's default, so one firstStartTime can
    // render differently on hosts in other zones.
    @JsonIgnore
    private val dateTimeFormatter = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())

    // Row cells in order: enabled flag, name, start time (medium date, short time) and a localized
    // frequency label looked up under "frequency." plus the value, e.g. "frequency.once" for the
    // default.
    override val columnVisualRepresentations: List<String>
        get() = listOf(
            enabled.toString(),
            name,
            dateTimeFormatter.format(Instant.ofEpochSecond(firstStartTime)),
            ResourceUtils.getResourceString("frequency." + frequency)
        )

    // Keys are written explicitly rather than by Jackson naming, so the name property goes out as
    // "task_name".
    override fun writeJson(json: JsonGenerator, messageTemplates: List<NotificationTemplate>, matchLists: List<MatchListTemplate>) = json.run {
        writeStartObject()
        field("id", id)
        field("enabled", enabled)
        field("task_name", name)
        field("frequency", frequency)
        field("first_start_time", firstStartTime)
        field("process_mailboxes", processMailboxes)

        // Arrays are always written, so an empty list becomes [] rather than a missing key.
        writeFieldName("included_mailboxes")
        writeStartArray()
        includedMailboxes.forEach { write(it) }
        writeEndArray()

        writeFieldName("excluded_mailboxes")
        writeStartArray()
        excludedMailboxes.forEach { write(it) }
        writeEndArray()

        field("process_public_folders", processPublicFolders)

        writeFieldName("included_folders")
        writeStartArray()
        // Each folder writes itself into the same generator, inside the open array.
        includedFolders.forEach{
            it.writeJson(json)
        }
        writeEndArray()

        writeFieldName("excluded_folders")
        writeStartArray()
        excludedFolders.forEach{
            it.writeJson(json)
        }
        writeEndArray()

        field("incremental_scanning", incrementalScanning)
        field("test_mode", testMode)
        field("use_ftr", useFtr)
        // The stored string is not written directly; the value written is what getFilterById
        // returns for it from matchLists.
        field("ftr_exclusions", getFilterById(ftrExclusions, matchLists))
        field("max_nested_messages", maxNestedMessages)

        // Each nested part is wrapped with the templates and match lists so its own serialization
        // can resolve references.
        serializableField("attachment_filtering", TaskPartSerializerAdapter(messageTemplates, matchLists, attachmentFiltering))
        serializableField("virus_scanning", TaskPartSerializerAdapter(messageTemplates, matchLists, virusScanning))
        serializableField("archive_processing", TaskPartSerializerAdapter(messageTemplates, matchLists, archiveProcessing))
        serializableField("grayware_scanning", TaskPartSerializerAdapter(messageTemplates, matchLists, graywareScanning))

        // Closes the object opened at the start; every start call above has a matching end call.
        writeEndObject()
    }
}
