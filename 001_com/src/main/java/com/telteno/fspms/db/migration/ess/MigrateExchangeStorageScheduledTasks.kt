/*
 * Migrates storage-scanning scheduled tasks from one old table into the target table given to the
 * base step, rewriting each match-list and template reference as an id in the new tables. run
 * first loads five in-memory lookups: the domain tree, the old lists and templates per domain, and
 * the new lists and templates by name. Only then does it hand over to the base step.
 * getOldItemsFromTable reads each user_id 0 row, records its domain in currentTaskDomainId and
 * calls extractItem, which decodes fixed field positions. getListId and getTemplateId resolve a
 * name in that domain, walking up through parent domains and ending at built-in defaults,
 * "nothing" or "replacement_text".
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.lang.resolveEnum
import com.telteno.fspms.db.migration.AbstractTableMigrationStep
import com.telteno.fspms.db.migration.CosmosTableRow
import com.telteno.fspms.db.migration.getOidId
import com.telteno.fspms.db.migration.ess.entity.ArchiveProcessing
import com.telteno.fspms.db.migration.ess.entity.AttachmentFiltering
import com.telteno.fspms.db.migration.ess.entity.EssFolder
import com.telteno.fspms.db.migration.ess.entity.EssMailbox
import com.telteno.fspms.db.migration.ess.entity.GraywareScanning
import com.telteno.fspms.db.migration.ess.entity.MatchListTemplate
import com.telteno.fspms.db.migration.ess.entity.MatchListType
import com.telteno.fspms.db.migration.ess.entity.NotificationTemplate
import com.telteno.fspms.db.migration.ess.entity.OldScheduledTaskSettingFields
import com.telteno.fspms.db.migration.ess.entity.ScheduledTask
import com.telteno.fspms.db.migration.ess.entity.VirusScanning
import java.util.concurrent.atomic.AtomicLong
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowCallbackHandler
import org.springframework.jdbc.core.RowMapper

private const val DEFAULT_TEMPLATE_VALUE = "replacement_text"

private const val DEFAULT_MATCH_LIST_VALUE = "nothing"

class MigrateExchangeStorageScheduledTasks :
    AbstractTableMigrationStep<ScheduledTask>(
        "windows.microsoft.exchange.storage_protection.scheduled_scanning.scheduled_tasks",
        arrayOf("1.3.6.1.4.1.2213.20.1.300.40.10"), // storage scanning "Scheduled tasks" table
    ) {

    /**
     * Matches a whole line such as "Sales/Reports",1. Group 1 is the text between the quotes, and
     * group 2 is the 0 or 1 after the comma.
     */
    private val publicFolderRegex = """"(.+)",([01])""".toRegex()
    /**
     * Maps a domain id to its node-path ids and name, filled by fillDomainIdToName.
     * getParentDomainId takes the last path id as the domain itself and the one before it as the
     * parent.
     */
    private val domainIdToPathAndName = LinkedHashMap<Long, Pair<List<Long>, String?>>()
    /**
     * Holds new match lists as name to (id, type) pairs. It is a list rather than a map, so one
     * name can appear with several types; getListId takes the first pair matching both name and
     * type.
     */
    private val newListNameToIdType = ArrayList<Pair<String, Pair<String, MatchListType>>>()
    /**
     * Maps new template names to ids. When two rows share a name, the one read last wins.
     */
    private val newTemplateNameToId = LinkedHashMap<String, String>()
    /**
     * Old match-list names and types per domain, taken only from rows with user_id 0. getListId
     * uses it to decide whether a domain defines a list itself or must ask its parent.
     */
    private val domainIdToOldListNameType = LinkedHashMap<Long, MutableList<Pair<String, MatchListType>>>()
    /**
     * Old template names per domain, from user_id 0 rows only. getTemplateId checks it the same
     * way.
     */
    private val domainIdToOldTemplateNames = LinkedHashMap<Long, MutableList<String>>()
    /**
     * Builds the name searched for first: "Unsafe Files" with domain "Sales" gives "Unsafe Files
     * (Sales)".
     */
    private val newListOrTemplateName: (String, String?) -> String = MigrateExchangeStorageScheduledTasksNewListOrTemplateNameClosure

    /**
     * Holds the domain of the row being converted. getOldItemsFromTable sets it just before
     * extractItem, and getListId and getTemplateId use it as their default domain.
     */
    private val currentTaskDomainId = AtomicLong(0)

    /**
     * The lookups must be complete before super.run, because extractItem resolves every list and
     * template through them. The five fills read separate tables and do not depend on each other.
     */
    override fun run(jdbcOperations: JdbcOperations) {
        fillDomainIdToName(jdbcOperations)
        fillOldMatchLists(jdbcOperations)
        fillOldTemplates(jdbcOperations)
        fillMatchLists(jdbcOperations)
        fillTemplates(jdbcOperations)

        super.run(jdbcOperations)
    }

    /**
     * Reads fields at positions fixed by OldScheduledTaskSettingFields. A missing position throws
     * IndexOutOfBoundsException, except SCAN_MODE, which may be absent. A non-numeric start time
     * or level count throws NumberFormatException out of this method.
     */
    override fun extractItem(oid: String, rowValues: List<String>): ScheduledTask {
        val active = rowValues[OldScheduledTaskSettingFields.ACTIVE.fieldIndex] == "1"
        val id = rowValues[OldScheduledTaskSettingFields.ID.fieldIndex]
        val name = rowValues[OldScheduledTaskSettingFields.NAME.fieldIndex]
        val frequency = convertFrequency(rowValues[OldScheduledTaskSettingFields.FREQUENCY.fieldIndex])
        val startTime = rowValues[OldScheduledTaskSettingFields.START_TIME.fieldIndex].toLong()
        val scanAllMailboxes = convertMailboxAndFolderProcessing(rowValues[OldScheduledTaskSettingFields.SCAN_MAILBOXES.fieldIndex])
        // The cell holds values separated by newlines. A blank cell gives an empty list, blank
        // lines are dropped, and the other lines become mailboxes unchanged, without trimming.
        val includedMailboxes = rowValues[OldScheduledTaskSettingFields.INCLUDED_MAILBOXES.fieldIndex].takeIf { it.isNotBlank() }
            ?.split("\n")?.filterNot { it.isBlank() }?.map { EssMailbox(it) } ?: emptyList()
        val excludedMailboxes = rowValues[OldScheduledTaskSettingFields.EXCLUDED_MAILBOXES.fieldIndex].takeIf { it.isNotBlank() }
            ?.split("\n")?.filterNot { it.isBlank() }?.map { EssMailbox(it) } ?: emptyList()
        val scanPublicFolders = convertMailboxAndFolderProcessing(rowValues[OldScheduledTaskSettingFields.SCAN_PUBLIC_FOLDERS.fieldIndex])
        // Each line must match publicFolderRegex as a whole. Lines that don't match are dropped
        // without error, and the captured path is kept as written.
        val includedPublicFolders = rowValues[OldScheduledTaskSettingFields.INCLUDED_FOLDERS.fieldIndex].takeIf { it.isNotBlank() }
            ?.split("\n")?.filterNot { it.isBlank() }?.mapNotNull {
                val groups = publicFolderRegex.matchEntire(it)?.groupValues
                if (groups != null) {
                    return@mapNotNull EssFolder(groups[1], groups[2] == "1")
                }
                return@mapNotNull null
            } ?: emptyList()
        val excludedPublicFolders = rowValues[OldScheduledTaskSettingFields.EXCLUDED_FOLDERS.fieldIndex].takeIf { it.isNotBlank() }
            ?.split("\n")?.filterNot { it.isBlank() }?.mapNotNull {
                val groups = publicFolderRegex.matchEntire(it)?.groupValues
                if (groups != null) {
                    return@mapNotNull EssFolder(groups[1], groups[2] == "1")
                }
                return@mapNotNull null
            } ?: emptyList()
        val incrementalScanning = rowValues[OldScheduledTaskSettingFields.INCREMENTAL_SCANNING.fieldIndex] == "1"
        val intelligentFileTypeRecognition = rowValues[OldScheduledTaskSettingFields.INTELLIGENT_FILE_TYPE_RECOGNITION.fieldIndex] == "1"
        // Rows shorter than this position have no scan-mode field and count as not in test mode.
        val testMode = if (rowValues.size > OldScheduledTaskSettingFields.SCAN_MODE.fieldIndex) {
            rowValues[OldScheduledTaskSettingFields.SCAN_MODE.fieldIndex] == "1"
        } else {
            false
        }
        val maxLevelsOfNestedMessages = rowValues[OldScheduledTaskSettingFields.MAX_LEVELS_OF_NESTED_MESSAGES.fieldIndex].toInt()
        val strip = rowValues[OldScheduledTaskSettingFields.STRIP_ATTACHMENTS.fieldIndex] == "1"
        // Each list reference becomes a new list id of the given type, or "nothing" when it cannot
        // be resolved.
        val listToStrip = getListId(
            rowValues[OldScheduledTaskSettingFields.LIST_OF_ATTACHMENTS_TO_STRIP.fieldIndex],
            MatchListType.FILE_PATTERNS
        )
        val listToExcludeStrip = getListId(
            rowValues[OldScheduledTaskSettingFields.EXCLUDE_FROM_ATTACHMENT_STRIPPING.fieldIndex],
            MatchListType.FILE_PATTERNS
        )
        val quarantineStripped = rowValues[OldScheduledTaskSettingFields.QUARANTINE_STRIPPED_ATTACHMENTS.fieldIndex] == "1"
        val excludeFilesFromQuarantine = getListId(
            rowValues[OldScheduledTaskSettingFields.DO_NOT_QUARANTINE_THESE_ATTACHMENTS.fieldIndex],
            MatchListType.FILE_PATTERNS
        )
        // Each template reference becomes a new template id, or "replacement_text" when it cannot
        // be resolved.
        val strippedReplacementText = getTemplateId(
            rowValues[OldScheduledTaskSettingFields.STRIPPED_REPLACEMENT_TEXT.fieldIndex]
        )
        val antiVirus = rowValues[OldScheduledTaskSettingFields.SCAN_MESSAGES_FOR_VIRUSES.fieldIndex] == "1"
        val listToScan = getListId(
            rowValues[OldScheduledTaskSettingFields.LIST_OF_ATTACHMENTS_TO_SCAN.fieldIndex],
            MatchListType.FILE_PATTERNS
        )
        val listToExcludeScan = getListId(
            rowValues[OldScheduledTaskSettingFields.EXCLUDE_FROM_VIRUS_SCANNING.fieldIndex],
            MatchListType.FILE_PATTERNS
        )
        val disinfect = rowValues[OldScheduledTaskSettingFields.ATTEMPT_TO_DISINFECT_INFECTED_ATTACHMENTS.fieldIndex] == "1"
        // This value is not read from the row; every migrated task gets "nothing" here.
        val infectionFallback = "nothing"
        val quarantineInfected = rowValues[OldScheduledTaskSettingFields.QUARANTINE_INFECTED_ATTACHMENTS.fieldIndex] == "1"
        // Infection and grayware exclusion lists are resolved as KEYWORDS lists and file lists as
        // FILE_PATTERNS, so a same-named list of the other type does not match.
        val excludeInfectionsFromQuarantine = getListId(
            rowValues[OldScheduledTaskSettingFields.DO_NOT_QUARANTINE_THESE_INFECTIONS.fieldIndex],
            MatchListType.KEYWORDS
        )
        val infectedReplacementText = getTemplateId(
            rowValues[OldScheduledTaskSettingFields.INFECTED_REPLACEMENT_TEXT.fieldIndex]
        )
        val antiGrayware = rowValues[OldScheduledTaskSettingFields.SCAN_MESSAGES_FOR_GRAYWARE.fieldIndex] == "1"
        // Grayware actions use codes 1 and 2, unlike the 0 and 1 of the archive actions below.
        val graywareFallback = convertGraywareActions(rowValues[OldScheduledTaskSettingFields.ACTION_ON_GRAYWARE.fieldIndex])
        val excludeGraywareItems = getListId(
            rowValues[OldScheduledTaskSettingFields.GRAYWARE_EXCLUSION_LIST.fieldIndex],
            MatchListType.KEYWORDS
        )
        val quarantineGrayware = rowValues[OldScheduledTaskSettingFields.QUARANTINE_GRAYWARE.fieldIndex] == "1"
        val excludeGraywareItemsFromQuarantine = getListId(
            rowValues[OldScheduledTaskSettingFields.DO_NOT_QUARANTINE_THESE_GRAYWARE.fieldIndex],
            MatchListType.KEYWORDS
        )
        val graywareReplacementText = getTemplateId(
            rowValues[OldScheduledTaskSettingFields.GRAYWARE_REPLACEMENT_TEXT.fieldIndex]
        )
        val scanInArchives = rowValues[OldScheduledTaskSettingFields.SCAN_ARCHIVES.fieldIndex] == "1"
        val listToScanInArchives = getListId(
            rowValues[OldScheduledTaskSettingFields.LIST_OF_FILES_TO_SCAN_INSIDE_ARCHIVES.fieldIndex],
            MatchListType.FILE_PATTERNS
        )
        val listToExcludeScanInArchives = getListId(
            rowValues[OldScheduledTaskSettingFields.EXCLUDE_FROM_ARCHIVE_SCANNING.fieldIndex],
            MatchListType.FILE_PATTERNS
        )
        val maxLevelsNestedInArchives = rowValues[OldScheduledTaskSettingFields.MAX_LEVELS_IN_NESTED_ARCHIVES.fieldIndex].toInt()
        val disallowedFiles = rowValues[OldScheduledTaskSettingFields.DETECT_DISALLOWED_FILES_INSIDE_ARCHIVES.fieldIndex] == "1"
        val listDisallowedFiles = getListId(
            rowValues[OldScheduledTaskSettingFields.LIST_OF_DISALLOWED_FILES_TO_DETECT.fieldIndex],
            MatchListType.FILE_PATTERNS
        )
        val maxNestedArchivesAction = convertArchiveActions(rowValues[OldScheduledTaskSettingFields.ACTION_ON_MAX_NESTED_ARCHIVES.fieldIndex])
        val protectedArchivesAction = convertArchiveActions(rowValues[OldScheduledTaskSettingFields.ACTION_ON_PASSWORD_PROTECTED_ARCHIVES.fieldIndex])
        val actionOnArchivesWithDisallowedFiles = convertArchiveActions(rowValues[OldScheduledTaskSettingFields.ACTION_ON_ARCHIVES_WITH_DISALLOWED_FILES.fieldIndex])
        val quarantineArchives = rowValues[OldScheduledTaskSettingFields.QUARANTINE_DROPPED_ARCHIVES.fieldIndex] == "1"

        val attachmentFiltering = AttachmentFiltering(
            strip,
            listToStrip,
            listToExcludeStrip,
            quarantineStripped,
            excludeFilesFromQuarantine,
            strippedReplacementText,
        )
        val virusScanning = VirusScanning(
            antiVirus,
            listToScan,
            listToExcludeScan,
            disinfect,
            infectionFallback,
            quarantineInfected,
            excludeInfectionsFromQuarantine,
            infectedReplacementText,
        )
        val archiveProcessing = ArchiveProcessing(
            scanInArchives,
            listToScanInArchives,
            listToExcludeScanInArchives,
            maxLevelsNestedInArchives,
            maxNestedArchivesAction,
            protectedArchivesAction,
            disallowedFiles,
            listDisallowedFiles,
            actionOnArchivesWithDisallowedFiles,
            quarantineArchives,
        )
        val graywareScanning = GraywareScanning(
            antiGrayware,
            graywareFallback,
            excludeGraywareItems,
            quarantineGrayware,
            excludeGraywareItemsFromQuarantine,
            graywareReplacementText,
        )
        // These are positional arguments, so their order must follow the ScheduledTask
        // constructor.
        return ScheduledTask(
            id,
            active,
            name,
            frequency,
            startTime,
            scanAllMailboxes,
            includedMailboxes,
            excludedMailboxes,
            scanPublicFolders,
            includedPublicFolders,
            excludedPublicFolders,
            incrementalScanning,
            testMode,
            intelligentFileTypeRecognition,
            maxLevelsOfNestedMessages,
            attachmentFiltering,
            virusScanning,
            archiveProcessing,
            graywareScanning,
        )
    }

    /**
     * Returns an empty list when the table oid has no id. Only rows with user_id 0 are read, and
     * each becomes a CosmosTableRow whose row id is row_id with the oid id appended: row "3" with
     * oid id 42 gives "342".
     */
    override fun getOldItemsFromTable(jdbcOperations: JdbcOperations, tableOid: String): List<CosmosTableRow<ScheduledTask>> =
        getOidId(jdbcOperations, tableOid)?.let { oidId ->
            mutableListOf<CosmosTableRow<ScheduledTask>>().apply {
                jdbcOperations.query(
                    "SELECT domain_id, user_id, row_id, row_values FROM policy_table_rows WHERE oid_id=? AND user_id=?",
                    arrayOf<Any>(oidId, 0L),
                    RowCallbackHandler { rs ->
                        val domainId = rs.getLong("domain_id")
                        val userId = rs.getLong("user_id")
                        val policyRowId = rs.getString("row_id") + oidId
                        val rowValues = rs.getString("row_values")
                        // rows without usable values are kept without an item
                        rowValues?.let { JsonUtils.fromJsonToListOfStrings(it) }
                            ?.takeIf { it.isNotEmpty() && it[0].isNotBlank() }
                            ?.let {
                                // Set before extractItem so that getListId and getTemplateId
                                // resolve against this row's domain. Rows kept with a null item
                                // leave it unchanged.
                                currentTaskDomainId.getAndSet(domainId)
                                add(CosmosTableRow(domainId, userId, policyRowId, extractItem(tableOid, it)))
                            }
                            ?: add(CosmosTableRow(domainId, userId, policyRowId, null))
                    }
                )
            }
        } ?: emptyList()

    /**
     * Maps old codes 0 to 3 to once, daily, weekly and monthly; any other value throws out of
     * extractItem.
     */
    private fun convertFrequency(oldValue: String): String =
        when (oldValue) {
            "0" -> "once"
            "1" -> "daily"
            "2" -> "weekly"
            "3" -> "monthly"
            else -> throw IllegalArgumentException("Incorrect frequency old value = \"$oldValue\"")
        }

    /**
     * Shared by mailbox and public-folder scanning: 0 is disabled, 1 all, 2 only included and 3
     * all except excluded. Other codes throw.
     */
    private fun convertMailboxAndFolderProcessing(oldValue: String): String =
        when (oldValue) {
            "0" -> "disabled"
            "1" -> "all"
            "2" -> "only_included"
            "3" -> "all_except_excluded"
            else -> throw IllegalArgumentException("Incorrect processing old value = \"$oldValue\"")
        }

    /**
     * 0 passes the archive through and 1 drops the attachment; anything else throws.
     */
    private fun convertArchiveActions(oldValue: String): String =
        when (oldValue) {
            "0" -> "pass_through"
            "1" -> "drop_attachment"
            else -> throw IllegalArgumentException("Incorrect action old value = \"$oldValue\"")
        }

    /**
     * 1 passes through and 2 drops the attachment; 0 or any other value throws.
     */
    private fun convertGraywareActions(oldValue: String): String =
        when (oldValue) {
            "1" -> "pass_through"
            "2" -> "drop_attachment"
            else -> throw IllegalArgumentException("Incorrect action old value = \"$oldValue\"")
        }

    /**
     * Null when the domain is unknown or has neither a tree name nor a display name.
     */
    private fun getDomainName(domainId: Long): String? = domainIdToPathAndName[domainId]?.second

    /**
     * The path ends with the domain itself, so [1, 4, 9] gives parent 4. A one-element path or an
     * unknown domain gives null, which ends the upward walk.
     */
    private fun getParentDomainId(domainId: Long): Long? =
        domainIdToPathAndName[domainId]?.first
            ?.dropLast(1)
            ?.takeIf { it.isNotEmpty() } // root domain has no parent
            ?.last()

    /**
     * Reads rows of the new match-list table for all domains and users. The first value of each
     * row holds the list as JSON, and a row is skipped wherever a step yields null.
     */
    private fun fillMatchLists(jdbc: JdbcOperations) {
        val oidId = getOidId(jdbc, "windows.microsoft.exchange.general.match_lists")
        jdbc.query(
            "SELECT row_values FROM policy_table_rows WHERE oid_id=?",
            arrayOf(oidId),
            RowMapper<Unit> { rs, _ ->
                val rowValues = rs.getString(1) ?: return@RowMapper
                val row = JsonUtils.fromJson(rowValues, Array<String>::class.java) ?: return@RowMapper
                val itemJson = row[0] ?: return@RowMapper
                val item = JsonUtils.fromJson(itemJson, MatchListTemplate::class.java) ?: return@RowMapper
                newListNameToIdType.add(item.name to (item.id to item.type))
            }
        )
    }

    /**
     * Does the same for the new template table, keyed only by name, so same-named templates from
     * different domains collapse into the last one read.
     */
    private fun fillTemplates(jdbc: JdbcOperations) {
        val oidId = getOidId(jdbc, "windows.microsoft.exchange.general.message_templates")
        jdbc.query(
            "SELECT row_values, domain_id FROM policy_table_rows WHERE oid_id=?",
            arrayOf(oidId),
            RowMapper<Unit> { rs, _ ->
                val rowValues = rs.getString(1) ?: return@RowMapper
                val row = JsonUtils.fromJson(rowValues, Array<String>::class.java) ?: return@RowMapper
                val itemJson = row[0] ?: return@RowMapper
                val item = JsonUtils.fromJson(itemJson, NotificationTemplate::class.java) ?: return@RowMapper
                newTemplateNameToId[item.name] = item.id
            }
        )
    }

    /**
     * Reads old match lists of user_id 0, grouped by domain_id. Value 1 is the list name and value
     * 2 its type name, resolved to MatchListType.
     */
    private fun fillOldMatchLists(jdbc: JdbcOperations) {
        val oidId = getOidId(jdbc, "1.3.6.1.4.1.2213.20.1.100.40.10")
        jdbc.query(
            "SELECT row_values, domain_id FROM policy_table_rows WHERE oid_id=? AND user_id=0",
            arrayOf(oidId),
            RowMapper<Unit> { rs, _ ->
                val rowValues = rs.getString(1) ?: return@RowMapper
                val oldList = JsonUtils.fromJson(rowValues, Array<String>::class.java) ?: return@RowMapper
                val oldName = oldList[1]
                val oldType = oldList[2].resolveEnum(MatchListType::class.java)
                // compute appends to the domain's list, creating the list the first time the
                // domain appears.
                domainIdToOldListNameType.compute(rs.getLong(2)) { _, list ->
                    list?.apply { add(oldName to oldType) } ?: mutableListOf(oldName to oldType)
                }
            }
        )
    }

    /**
     * Reads old template names from value 1 of each user_id 0 row, grouped by domain_id.
     */
    private fun fillOldTemplates(jdbc: JdbcOperations) {
        val oidId = getOidId(jdbc, "1.3.6.1.4.1.2213.20.1.100.40.20")
        jdbc.query(
            "SELECT row_values, domain_id FROM policy_table_rows WHERE oid_id=? AND user_id=0",
            arrayOf(oidId),
            RowMapper<Unit> { rs, _ ->
                val rowValues = rs.getString(1) ?: return@RowMapper
                val oldList = JsonUtils.fromJson(rowValues, Array<String>::class.java) ?: return@RowMapper
                val oldName = oldList[1]
                domainIdToOldTemplateNames.compute(rs.getLong(2)) { _, list ->
                    list?.apply { add(oldName) } ?: mutableListOf(oldName)
                }
            }
        )
    }

    /**
     * Loads every domain with its node path and name. The left join keeps domains without host
     * properties, and if one domain yields several rows, toMap keeps the last.
     */
    private fun fillDomainIdToName(jdbc: JdbcOperations) {
        val namesMap = jdbc.query(
            "SELECT d.id, d.node_path, d.name, p.display_name " +
                "FROM domain_tree d LEFT JOIN host_properties p ON d.id = p.domain_id",
            RowMapper { rs, _ ->
                val domainId = rs.getLong(1)
                // A node path like "/1/4/9" becomes [1, 4, 9]. Empty segments from leading or
                // trailing slashes are dropped, and a non-numeric segment throws
                // NumberFormatException.
                val domainPath = rs.getString(2).split('/').filter(String::isNotEmpty).map { it.toLong() }
                val domainName = rs.getString(3) ?: rs.getString(4) // prefer tree name (3) over display name (4)
                Pair(domainId, Pair(domainPath, domainName))
            }
        ).toMap()
        domainIdToPathAndName.putAll(namesMap)
    }

    /**
     * If this domain has an old list with this name and type, the result is the new list named
     * "Name (Domain)", else the new list with the plain name, else "nothing"; in that case the
     * walk does not go upward. Otherwise the parent domain is tried, and at the root the built-in
     * default id for the name is used, without a type check. For example, "Unsafe Files" defined
     * nowhere in the chain gives "unsafe_files", while an unknown name gives "nothing".
     */
    private fun getListId(oldListName: String, neededType: MatchListType, domainId: Long = currentTaskDomainId.get()): String {
        val userLists = domainIdToOldListNameType.getOrElse(domainId) { emptyList() }
        val searched = userLists.find { it.first == oldListName && it.second == neededType }
        return if (searched != null) {
            val domainName = getDomainName(domainId)
            val newListName = newListOrTemplateName(oldListName, domainName)
            val oldListNew = newListNameToIdType.find { it.first == newListName && it.second.second == neededType }
                ?: newListNameToIdType.find { it.first == oldListName && it.second.second == neededType }
            if (oldListNew != null) {
                oldListNew.second.first
            } else {
                null
            }
        } else {
            val parentDomainId = getParentDomainId(domainId)
            if (parentDomainId != null) {
                getListId(oldListName, neededType, parentDomainId)
            } else {
                defaultMatchListNameToId[oldListName]
            }
        } ?: "nothing"
    }

    /**
     * Works like getListId, with three differences. A domain without a name skips the "Name
     * (Domain)" lookup and uses the plain name. The final fallback is "replacement_text". A
     * template found in the domain but absent from the new table also yields "replacement_text"
     * rather than asking the parent.
     */
    private fun getTemplateId(oldTemplateName: String, domainId: Long = currentTaskDomainId.get()): String {
        val userTemplates = domainIdToOldTemplateNames[domainId]
        return if (userTemplates != null && userTemplates.contains(oldTemplateName)) {
            val domainName = getDomainName(domainId)
            val oldTemplateNew = if (domainName != null) {
                val newTemplateName = newListOrTemplateName(oldTemplateName, domainName)
                if (newTemplateNameToId.contains(newTemplateName)) {
                    newTemplateNameToId[newTemplateName]
                } else if (newTemplateNameToId.contains(oldTemplateName)) {
                    newTemplateNameToId[oldTemplateName]
                } else {
                    null
                }
            } else {
                null
            } ?: newTemplateNameToId[oldTemplateName]
            oldTemplateNew
        } else {
            val parentDomainId = getParentDomainId(domainId)
            if (parentDomainId != null) {
                getTemplateId(oldTemplateName, parentDomainId)
            } else if (defaultTemplateNameToId.contains(oldTemplateName)) {
                defaultTemplateNameToId[oldTemplateName]
            } else {
                null
            }
        } ?: "replacement_text"
    }

    /**
     * These built-in fallbacks are used only at the root of the domain walk, and keys must equal
     * old template names exactly. Property initializers run at construction, so their place below
     * the methods does not matter.
     */
    private val defaultTemplateNameToId = mapOf(
        "Default Content Warning to Recipient" to "content_warning_to_recipient",
        "Default Content Warning to Sender" to "content_warning_to_sender",
        "Default Notification to Recipient" to "content_notification_to_recipient",
        "Default Notification to Sender" to "content_notification_to_sender",
        "Default Released Quarantine Message" to "released_quarantine_message",
        "Default Replacement Text" to "replacement_text",
        "Default Virus Warning to Recipient" to "virus_warning_to_recipient",
        "Default Virus Warning to Sender" to "virus_warning_to_sender",
    )

    /**
     * Same for match lists; they are looked up by name only, so the type that getListId asks for
     * is not checked here.
     */
    private val defaultMatchListNameToId = mapOf(
        "All Files" to "all_files",
        "Disallowed Files" to "disallowed_files",
        "Disallowed Inbound Files" to "disallowed_inbound_files",
        "Disallowed Message Keywords" to "disallowed_message_keywords",
        "Disallowed Subject Keywords" to "disallowed_subject_keywords",
        "Executable Files" to "executable_files",
        "Mass-Mailer Worms" to "mass_mailer_worms",
        "Unsafe Files" to "unsafe_files",
    )
}
