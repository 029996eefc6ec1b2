/*
 * Sentinel marking an id the getter has not yet generated.
 */
@file:JvmName("CosmosTableItemKt")

package com.telteno.fspms.db.migration

const val NON_INITIALIZED_ID = "non-initialized id"
