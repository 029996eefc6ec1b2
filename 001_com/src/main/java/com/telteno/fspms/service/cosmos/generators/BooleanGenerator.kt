/*
 * Writes a setting as a JSON boolean; with Kotlin's toBoolean, only "true" in any case gives true,
 * and anything else gives false.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.fspms.api.policy.PolicyExport

class BooleanGenerator(sourceOid: String, targetOid: String = sourceOid)
  : SingleSourceSettingGenerator(sourceOid, targetOid) {
  override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) =
      json.write(value.toBoolean())
}
