package com.telteno.common.lang

import java.security.MessageDigest
import java.util.Base64

/**
 * Standard Base64 with padding.
 */
fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)

/**
 * A new digest per call, since MessageDigest is not thread-safe; always 32 bytes.
 */
fun getSha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
