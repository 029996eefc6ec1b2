/*
 * Turns each row of the old quarantine cleanup table into a QuarantineCleanupRule, with
 * restrictions copied. Value 0 becomes a "1" flag, value 1 a QuarantineCategory and value 2 a
 * period. Rows with fewer than four values, or that fail to convert, yield null.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.common.lang.resolveEnum
import com.telteno.fspms.db.migration.AbstractTableMigrationStep
import com.telteno.fspms.db.migration.ess.entity.QuarantineCategory
import com.telteno.fspms.db.migration.ess.entity.QuarantineCleanupRule
import java.time.temporal.ChronoUnit

/**
 * Migrate quarantine cleanup rules.
 */
internal class MigrateQuarantineCleanupRules :
    AbstractTableMigrationStep<QuarantineCleanupRule>(
        "windows.microsoft.exchange.quarantine.cleanup_rules",
        arrayOf("1.3.6.1.4.1.2213.20.1.100.50.25")
    ) {

    override val copyRestrictions: Boolean = true

    override fun extractItem(oid: String, rowValues: List<String>): QuarantineCleanupRule? {
        return if (rowValues.size > 3) {
            try {
                QuarantineCleanupRule(
                    rowValues[0] == "1",
                    rowValues[1].resolveEnum<QuarantineCategory>(),
                    resolvePeriod(rowValues[2])
                )
            } catch (e: IllegalArgumentException) {
                null
            }
        } else {
            null
        }
    }

    /**
     * Whole hours, truncated (under 360000 ticks throws), go into the largest exactly dividing
     * unit, checked as months of 30 days, then weeks, then days: 720 hours gives 1 MONTHS, 48
     * gives 2 DAYS, and 5040 gives 7 MONTHS, not 30 WEEKS.
     */
    private fun resolvePeriod(timeTickString: String): Pair<Int, ChronoUnit> {
        // Time ticks are hundredths of a second
        val timeTicksPerHour = 360000
        val inHours = (timeTickString.toLong() / timeTicksPerHour).toInt()
        if (inHours > 0) {
            val hoursPerMonth = 30 * 24
            val hoursPerWeek = 7 * 24
            val hoursPerDay = 24
            return when {
                inHours % hoursPerMonth == 0 -> inHours / hoursPerMonth to ChronoUnit.MONTHS
                inHours % hoursPerWeek == 0 -> inHours / hoursPerWeek to ChronoUnit.WEEKS
                inHours % hoursPerDay == 0 -> inHours / hoursPerDay to ChronoUnit.DAYS
                else -> inHours to ChronoUnit.HOURS
            }
        }
        throw IllegalArgumentException()
    }

}
