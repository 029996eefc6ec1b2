/*
 * Pairs a product with its license key, which IcapEndpoint writes to JSON.
 */
package com.telteno.fspms.db.migration

data class License(
    val product: Product,
    val key: String
)
