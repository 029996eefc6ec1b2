/*
 * Copies single settings whose values need converting, calling copySetting for each source and
 * target together with a transform. Local functions map codes to names, reshape domain lists and
 * scale retention numbers, and then every Mapper constant adds its own pairs.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.common.db.init.AbstractJdbcRunnable
import com.telteno.fspms.db.migration.copySetting
import org.springframework.jdbc.core.JdbcOperations

class MigrateEssEnumSettings : AbstractJdbcRunnable() {
    override fun run(jdbcOperations: JdbcOperations) {

        // Only the codes "1" and "2" are recognized; any other value, blank included, yields null.
        fun mapGraywareAction(value: String) = when (value) {
            "1" -> "pass_through"
            "2" -> "drop_attachment"
            else -> null
        }

        copySetting(jdbcOperations, "1.3.6.1.4.1.2213.20.1.300.30.50.100", "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.action", ::mapGraywareAction, true)

        fun mapActionOnInfectedFiles(value: String) = when (value) {
            "1" -> "warn"
            "0" -> "block"
            else -> null
        }

        copySetting(jdbcOperations, "1.3.6.1.4.1.2213.79.1.20.20.10", "windows.microsoft.sharepoint.general.action_on_infected_files", ::mapActionOnInfectedFiles, true)

        // collapses whitespace runs into line breaks and trims the result
        fun mapSpaceSeparatedToNewLineSeparated(value: String) =
            value.replace("\\s+".toRegex(), "\n").replace("(?:^\\s+|\\s+$)".toRegex(), "")

        // For " a.com  b.com " the first replace gives "\na.com\nb.com\n", and the trim then
        // leaves "a.com\nb.com".
        copySetting(jdbcOperations, "1.3.6.1.4.1.2213.20.1.100.20.10", "windows.microsoft.exchange.general.internal_domains", ::mapSpaceSeparatedToNewLineSeparated, true)
        copySetting(jdbcOperations, "1.3.6.1.4.1.2213.20.1.100.20.20", "windows.microsoft.exchange.general.internal_senders", ::mapSpaceSeparatedToNewLineSeparated, true)

        // blank values are skipped, others are divided by 100
        fun mapRetentionTimeToDays(value: String) =
            value.takeIf { it.isNotBlank() }?.let { it.toLong() / 100 }

        // Integer division truncates: "250" gives 2 and "99" gives 0, while a non-numeric value
        // such as "1.5" makes toLong throw NumberFormatException.
        copySetting(jdbcOperations, "1.3.6.1.4.1.2213.20.1.100.50.22", "windows.microsoft.exchange.quarantine.default_retention_period", ::mapRetentionTimeToDays, true)

        // values() returns constants in declaration order, so the Mapper pairs are copied after
        // all of the fixed settings above.
        for (mapper in Mapper.values()) {
            for ((source, mappedName) in mapper.sourceToTarget) {
                copySetting(jdbcOperations, source, mappedName, mapper::transformValue, true)
            }
        }
    }
}
