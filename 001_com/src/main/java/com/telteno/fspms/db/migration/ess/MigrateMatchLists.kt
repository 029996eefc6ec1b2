/*
 * Maps each old match-list row to a MatchListTemplate. The superclass gets the new match-list
 * table oid, the source-to-target oid map and the default list templates. Value 1 is passed first,
 * value 0 as a "1" flag, value 2 resolved to MatchListType, then values 3 and 4 unchanged.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.common.lang.resolveEnum
import com.telteno.fspms.db.migration.ess.entity.MatchListTemplate
import com.telteno.fspms.db.migration.ess.entity.MatchListType

/**
 * Migrates match lists. Rows with too few values or an unknown match list type are skipped.
 */
open class MigrateMatchLists(sourceToTargetOid: Map<String, String>, sourceTableOid: String) :
    MigrateTemplates<MatchListTemplate>(
        sourceToTargetOid, "windows.microsoft.exchange.general.match_lists", sourceTableOid,
        MigrateListsAndTemplates.DEFAULT_MATCH_LIST_TEMPLATES
    ) {

    override fun extractItem(oid: String, rowValues: List<String>): MatchListTemplate? =
        if (rowValues.size > 4) {
            // An IllegalArgumentException while building the item drops the row instead of
            // propagating.
            try {
                MatchListTemplate(
                    rowValues[1],
                    rowValues[0] == "1",
                    rowValues[2].resolveEnum<MatchListType>(),
                    rowValues[3],
                    rowValues[4]
                )
            } catch (e: IllegalArgumentException) {
                null
            }
        } else {
            null
        }

}
