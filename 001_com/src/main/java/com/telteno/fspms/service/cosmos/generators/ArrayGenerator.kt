/*
 * Writes a MIB table setting as a JSON array. The table node's default client rows are merged with
 * the rows stored in the domain policy. The merged rows are filtered and sorted by the node's
 * index order, then passed one at a time to the row writer.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.array
import com.telteno.fspms.api.mib.TableMibNode
import com.telteno.fspms.api.policy.IndexValuesComparator
import com.telteno.fspms.api.policy.PolicyExport

open class ArrayGenerator(
    sourceOid: String,
    targetOid: String,
    private val rowFilter: ((List<String>) -> Boolean)?,
    private val rowWriter: RowWriter
) : SingleSourceGenerator(sourceOid, targetOid) {
  /**
   * Wraps the given properties in an ObjectRowWriter, so each row becomes one JSON object.
   */
  constructor(sourceOid: String, targetOid: String, rowFilter: ((List<String>) -> Boolean)?, properties: Array<Property>) : this(sourceOid, targetOid, rowFilter,
      ObjectRowWriter(*properties))

  constructor(sourceOid: String, targetOid: String, properties: Array<Property>) : this(sourceOid, targetOid, null, properties)

  override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
    // If the policy holds no rows for the source table, nothing is written, not even an empty
    // array.
    policyExport.domainPolicies.getTableRows(sourceOid)?.let { rows ->
      val node = policyExport.mibs.getNode(TableMibNode::class.java, sourceOid, -1)
      // Rows are keyed by id, so a policy row replaces a default row with the same id: defaults a
      // and b plus policy b' give a and b'.
      json.array {
        // A null filter keeps every row, and it is applied after the merge.
        val filter = rowFilter ?: { _: List<String> -> true }

        // Default client rows, overridden by the rows set in the policy
        node.getDefaultPolicy(false)
            .clientRows
            .associateTo(HashMap()) { it.id to it.values }
            .apply { putAll(rows) }
            .values
            .filter(filter)
            .sortedWith(IndexValuesComparator(node))
            .forEach { row -> rowWriter.write(json, row) }
      }
    }
  }
}
