/*
 * Holds an item with its ids; rowValues puts the item's JSON string inside a one-element JSON
 * list, or is null when there is no item.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.json.util.JsonUtils

data class CosmosTableRow<T>(
    val domainId: Long,
    val userId: Long,
    val policyRowId: String,
    val item: T?
) {
    val rowValues: String? get() = item?.let { JsonUtils.toJson(listOf(JsonUtils.toJson(it))) }
}
