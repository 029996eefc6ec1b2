/*
 * Reads an application-control alert payload from JSON with Jackson and exposes it in two forms:
 * positional parameters for a message template, and fields for a search document. The nested types
 * mirror the nested JSON objects. Only "ids" is required at the top level. Path is required only
 * inside a target or installer object that is present. The two output methods handle absent values
 * differently, so a change to one does not carry over to the other.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

/**
 * Extra JSON properties are skipped rather than failing deserialization, but a payload without
 * "ids" fails, and that key binds to the property named id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ApplicationControlEvent(
        @JsonProperty(value = "ids", required = true) val id: RuleId,
        @JsonProperty("parent") val parent: ParentInfo?,
        @JsonProperty("target") val target: BinaryInfo?,
        @JsonProperty("installer") val installer: MsiInfo?
) : AlertData {

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class ParentInfo(@JsonProperty("path") val path: String?)

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class SignatureInfo(@JsonProperty("signerName") val signerName: String?)

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class VersionInfo(@JsonProperty("fileDescription") val fileDescription: String?,
                           @JsonProperty("fileVersion") val fileVersion: String?)

    /**
     * When "target" is present it must carry "path"; hash, signature, command line and version may
     * each be missing and stay null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class BinaryInfo(@JsonProperty(value = "path", required = true) val path: String,
                          @JsonProperty("sha1") val sha1: String?,
                          @JsonProperty("signature") val signature: SignatureInfo?,
                          @JsonProperty("commandLine") val commandLine: String?,
                          @JsonProperty("version") val version: VersionInfo?)

    /**
     * As with BinaryInfo, an "installer" object without "path" fails deserialization, while a
     * missing installer object just leaves the property null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class MsiInfo(@JsonProperty(value = "path", required = true) val path: String)

    /**
     * The array index is the contract with the template placeholders, so inserting or reordering
     * entries shifts every later placeholder. Most absent values become "". The hash slot uses
     * isNullOrBlank, which also covers a null target: sha1 "  " or no target yields the "NA"
     * resource string looked up against AlertData, while "ab12" passes through unchanged.
     */
    override fun getMessageParams() = arrayOf<String?>(id.ruleName ?: "",                             // 0: {0} - rule name
                                                       id.ruleId,                                     // 1: {1} - rule ID
                                                       target?.path ?: "",                            // 2: {2} - blocked process
                                                       installer?.path ?: "",                         // 3: {3} - installer app
                                                       if (target?.sha1.isNullOrBlank())
                                                           ResourceUtils.getResourceString(AlertData::class.java, "NA")
                                                       else target?.sha1,                             // 4: {4} - blocked process hash
                                                       target?.signature?.signerName ?: "",           // 5: {5} - blocked process signer name
                                                       parent?.path ?: "",                            // 6: {6} - parent process
                                                       target?.version?.fileDescription ?: "",        // 7: {7} - blocked process file description
                                                       target?.version?.fileVersion ?: "",            // 8: {8} - blocked process version
                                                       target?.commandLine ?: ""                      // 9: {9} - blocked process command line
    )

    /**
     * Unlike getMessageParams, this passes nullable values straight to the builder and leaves a
     * blank hash unreplaced. Only the installer path is defaulted to "", so a missing installer
     * and an empty installer path give the same field value.
     */
    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.APP_CONTROL_RULE_NAME, id.ruleName)
        builder.field(AlertField.APP_CONTROL_RULE_ID, id.ruleId)
        builder.field(AlertField.APP_PATH, target?.path)
        builder.field(AlertField.APP_HASH, target?.sha1)
        builder.field(AlertField.SIGNER_NAME, target?.signature?.signerName)
        builder.field(AlertField.PARENT_PATH, parent?.path)
        builder.field(AlertField.FILE_DESCRIPTION, target?.version?.fileDescription)
        builder.field(AlertField.FILE_VERSION, target?.version?.fileVersion)
        builder.field(AlertField.INSTALLER_PATH, installer?.path ?: "")
        builder.field(AlertField.COMMAND, target?.commandLine)
    }
}
