/*
 * Fills the digest column of every software update row: all rows are loaded as
 * MigratingSoftwareUpdate values, whose digest property supplies the stored value, and the rows
 * are written back by id.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.init.AbstractJdbcRunnable
import kotlin.streams.toList
import org.springframework.jdbc.core.JdbcOperations

class CalculateSoftwareUpdateDigest : AbstractJdbcRunnable() {

    override fun run(jdbcOperations: JdbcOperations) {
        val softwareUpdates = jdbcOperations.query("SELECT id, bulletin_id, product_name, sp_name, patch_name FROM software_updates")
        { rs, _ ->
            val id = rs.getInt(1)
            MigratingSoftwareUpdate(
                    id,
                    rs.getString(2),
                    rs.getString(3),
                    rs.getString(4),
                    rs.getString(5)
            )
        }

        // Updates go out in batches of at most 1000, so 2500 rows give batches of 1000, 1000 and
        // 500.
        softwareUpdates.asSequence().chunked(1000).forEach { chunk ->
            jdbcOperations.batchUpdate("UPDATE software_updates SET digest = ? WHERE id = ?",
                    chunk.stream().map { su -> arrayOf<Any>(su.digest, su.id) }.toList())
        }
    }
}
