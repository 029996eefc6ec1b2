/*
 * Each compared value is cast to CosmosTableRow, so passing anything else throws
 * ClassCastException. compareValues puts a null domain id first.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.fspms.db.migration.CosmosTableRow
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders table rows by their domain id.
class MigrateTemplatesClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as CosmosTableRow<*>).domainId, (b as CosmosTableRow<*>).domainId)
    }
}
