/*
 * Helpers for client secrets: Base64 encoding, random hex secrets and raw SHA-512 digests.
 */
package com.telteno.fspms.api.linux

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import kotlin.text.Charsets

import org.bouncycastle.util.encoders.Hex

fun base64Encode(data: String) = Base64.getEncoder().encodeToString(data.toByteArray())

fun base64Encode(data: ByteArray) = Base64.getEncoder().encodeToString(data)

/**
 * The hex text is twice the byte count, so 16 gives 32 characters.
 */
fun generateSecret(bytesLong: Int) = ByteArray(bytesLong)
    .also { SecureRandom.getInstanceStrong().nextBytes(it) }
    .let { Hex.encode(it) }
    .toString(Charsets.UTF_8)

const val SHA512_ALG = "SHA-512"

/**
 * Returns the raw 64-byte digest, not hex text.
 */
fun generateHashSha512(data: String) = MessageDigest.getInstance(SHA512_ALG).digest(data.toByteArray())
