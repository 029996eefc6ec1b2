package com.telteno.fspms.api.linux

/**
 * Pairs a product with its key; IcapEndpoint writes both as its license object.
 */
data class License(val product: Product, val key: String)
