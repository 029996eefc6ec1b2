/*
 * Holds the product name that selects Atlant licensing and table cells.
 */
@file:JvmName("AtlantScanningHttpEndpointKt")

package com.telteno.fspms.api.linux

const val ATLANT_PRODUCT_NAME = "atlant"
