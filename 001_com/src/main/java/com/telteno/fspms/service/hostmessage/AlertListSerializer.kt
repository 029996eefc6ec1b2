/*
 * Maps each result-set row to an Alert by reading columns strictly by position, so the query
 * feeding this serializer must return id, domain id, oid key, severity level, creation time, JSON
 * parameters, message, component, duplicate count, report id and acknowledged flag in that order.
 * The integer oid key is resolved to its string through the shared bidirectional dictionary.
 */
package com.telteno.fspms.service.hostmessage

import com.telteno.commons.java.spring.remoting.streaming.ListSerializer
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.hostmessage.alerts.Alert
import org.apache.commons.collections4.BidiMap
import java.io.OutputStream
import java.io.Serializable
import java.sql.ResultSet

class AlertListSerializer(
	private val oidDictionary: BidiMap<Int, String>,
	output: OutputStream
	):ListSerializer(output) {

	override fun mapRow(resultSet: ResultSet): Serializable {
		var i = 1

		val id = resultSet.getLong(i++)
		val domainId = resultSet.getLong(i++)
		val oidId = resultSet.getInt(i++)
		val level = resultSet.getInt(i++)
		val createdAt = resultSet.getLong(i++)
		val paramsAsJson = resultSet.getString(i++)
		val message = resultSet.getString(i++)
		val component = resultSet.getString(i++)
		var duplicatesCount = resultSet.getLong(i++)
		// Read via getObject so that a SQL NULL report id stays null, where getLong would yield 0.
		val reportId = resultSet.getObject(i++) as Long?
		val acknowledged = resultSet.getBoolean(i)

		return Alert(
				id,
				domainId,
				acknowledged,
				Severity.getSeverityByLevel(level.toLong()),
				createdAt,
				component,
				oidDictionary.get(oidId),
				paramsAsJson, message,
				duplicatesCount, reportId)
	}
}
