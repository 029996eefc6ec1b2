package com.telteno.common.security

import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * Marks a scrambled password: the prefix followed by the Base64 of its UTF-8 bytes. Clients send
 * passwords this way so that they do not travel as readable text.
 */
const val SCRAMBLED_PREFIX = "scrambled:"

/**
 * The password a client sent; scrambled values are unscrambled and other values are returned
 * unchanged. A value with the prefix but no valid Base64 is also returned unchanged.
 */
fun unscrambleIfNeeded(password: String?): String? {
    if (password == null || !password.startsWith(SCRAMBLED_PREFIX)) {
        return password
    }
    return try {
        // E.g. "scrambled:YWJj" yields "abc". The basic decoder throws IllegalArgumentException on
        // characters outside Base64.
        String(Base64.getDecoder().decode(password.substring(SCRAMBLED_PREFIX.length)), StandardCharsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        password
    }
}
