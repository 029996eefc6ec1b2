package com.telteno.common.util

/**
 * The value (its toString) quoted and escaped for a log line, see LoggingUtils.quoteForLog.
 */
fun Any?.getQuotedForLog(): String = LoggingUtils.quoteForLog(this)
