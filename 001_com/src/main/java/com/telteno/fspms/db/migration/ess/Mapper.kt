package com.telteno.fspms.db.migration.ess

/**
 * Groups of ESS enum settings that share one translation of the old MIB values: each entry maps
 * its source OIDs to the target setting names and the old values to the new ones. A value without
 * a translation is migrated as null.
 *
 * No group is known yet: the old OIDs and values of the remaining enum settings (actions and
 * administrator notifications) are not recorded anywhere in the server, so those settings keep
 * their defaults until the groups are added here.
 */
internal enum class Mapper(
    val sourceToTarget: Map<String, String>,
    private val valueMapping: Map<String, String>
) {
    /**
     * Constants go before this semicolon; with none, no setting is translated.
     */
    ;

    /**
     * Null when the old value has no translation.
     */
    fun transformValue(value: String): String? = valueMapping[value]
}
