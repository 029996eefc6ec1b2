/*
 * Adds a period to every scheduled reporting configuration, derived from its schedule type: daily,
 * weekly and monthly become day, week and month. All configurations are read first, then each is
 * written back with its own update.
 */
package com.telteno.fspms.db.migration

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.telteno.common.db.init.AbstractJdbcRunnable
import com.telteno.common.json.util.JsonUtils
import java.util.Locale
import org.springframework.jdbc.core.JdbcOperations

class AddTimePeriodToReportingScheduleStep : AbstractJdbcRunnable() {

    override fun run(jdbcOperations: JdbcOperations) {
        jdbcOperations.query("SELECT id, configuration FROM scheduled_reporting_configs") { rs, _ ->
            val id = rs.getLong("id")
            val configuration = rs.getString("configuration")
            // The stored configuration must parse to a JSON object, or the cast fails and the
            // migration stops.
            id to JsonUtils.readJsonNode(configuration) as ObjectNode
        }.forEach { (id, configuration) ->
            val period = getPeriod(configuration)
            configuration.put("period", period.id)
            jdbcOperations.update("UPDATE scheduled_reporting_configs SET configuration = ? WHERE id = ?",
                    JsonUtils.toJson(configuration), id)
        }
    }

    private fun getPeriod(configuration: JsonNode): MigratedReportPeriod {
        // Lowercasing with Locale.ROOT makes "WEEKLY" match as well; a missing schedule or
        // scheduleType field throws, and any other type aborts with IllegalArgumentException.
        val scheduleType = configuration["schedule"]["scheduleType"].textValue().toLowerCase(Locale.ROOT)
        return when (scheduleType) {
            "daily" -> MigratedReportPeriod.LAST_DAY
            "weekly" -> MigratedReportPeriod.LAST_WEEK
            "monthly" -> MigratedReportPeriod.LAST_MONTH
            else -> throw IllegalArgumentException("Schedule type  $scheduleType is not valid")
        }
    }

    /**
     * id is the string written into the configuration's period field.
     */
    private enum class MigratedReportPeriod(val id: String) {
        LAST_DAY("day"),
        LAST_WEEK("week"),
        LAST_MONTH("month")
    }
}
