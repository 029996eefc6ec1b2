/*
 * Returns the value of one named property, read from the database on each getValue call.
 */
package com.telteno.fspms.statistics.collector

import com.telteno.fspms.db.DbOperations

class PmsPropertyValue(
        private val dbOperations: DbOperations,
        private val metainfoPropertyName: String
) : ItemValue {
    override fun getValue(): String? {
        return dbOperations.getPmsProperty(metainfoPropertyName)
    }
}
