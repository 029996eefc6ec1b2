/*
 * Kotlin helpers that build a basic-authentication header from the name and password joined by a
 * colon, and an extension that summarizes certificates through CertificateUtils.
 */
package com.telteno.common.security

import java.nio.charset.StandardCharsets
import java.security.cert.X509Certificate
import java.util.Base64

/**
 * Value of an HTTP "Authorization" header for basic authentication.
 */
fun getBasicAuthenticationHeader(name: String, password: String): String =
    "Basic " + Base64.getEncoder().encodeToString("$name:$password".toByteArray(StandardCharsets.UTF_8))

fun X509Certificate.toStringWithoutSignature(): String = CertificateUtils.toStringWithoutSignature(this)
