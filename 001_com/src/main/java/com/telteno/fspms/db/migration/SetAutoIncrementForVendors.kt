/*
 * Sets the vendors table's AUTO_INCREMENT to one above its largest id, so a max id of 41 gives 42.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.init.JdbcRunnable
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.JdbcOperations

class SetAutoIncrementForVendors : JdbcRunnable {

  override fun run(jdbcOperations: JdbcOperations) {
    val maxId = try {
      jdbcOperations.queryForObject("SELECT MAX(id) FROM swup_software_vendors", Int::class.javaObjectType)
    } catch (e: EmptyResultDataAccessException) {
      null
    }
    // An empty table yields a null MAX, so the ALTER is skipped.
    maxId?.run {
      jdbcOperations.update("ALTER TABLE swup_software_vendors AUTO_INCREMENT = ?", maxId + 1)
    }
  }

}
