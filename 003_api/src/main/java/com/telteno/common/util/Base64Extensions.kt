package com.telteno.common.util

import java.util.Base64

/**
 * Standard Base64 of the UTF-8 bytes of the string.
 */
fun String.toBase64(): String = Base64.getEncoder().encodeToString(toByteArray(Charsets.UTF_8))

/**
 * The bytes of standard Base64 text; throws IllegalArgumentException for invalid text.
 */
fun String.fromBase64(): ByteArray = Base64.getDecoder().decode(this)

/**
 * The UTF-8 string of standard Base64 text; throws IllegalArgumentException for invalid text.
 */
fun String.fromBase64ToString(): String = String(fromBase64(), Charsets.UTF_8)
