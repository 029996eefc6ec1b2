/*
 * Parses a setting as a Long, passes it through the overridable transformValue hook and writes it
 * for the given targets. Non-numeric text makes toLong throw NumberFormatException.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.fspms.api.policy.PolicyExport

open class IntegerGenerator(sourceOid: String, vararg targetOids: String) : SingleSourceSettingGenerator(sourceOid, setOf(*targetOids)) {
  constructor(settingOid: String) : this(settingOid, settingOid)

  override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) {
    json.write(transformValue(value.toLong()))
  }

  protected open fun transformValue(value: Long) = value
}
