package com.telteno.common.util

/**
 * The number with its digits grouped by thousands, e.g. "1,234,567".
 */
val Long.grouped: String
    get() = String.format(java.util.Locale.ROOT, "%,d", this)
