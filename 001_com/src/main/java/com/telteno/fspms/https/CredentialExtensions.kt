/*
 * Converts between Credential and X500PrivateCredential with the same certificate and key, and
 * defines the renewal period.
 */
package com.telteno.fspms.https

import java.lang.Long.getLong
import java.time.Duration
import javax.security.auth.x500.X500PrivateCredential

/**
 * Read from the renewalPeriod system property in milliseconds, defaulting to 30 days
 * (2,592,000,000 ms).
 */
val CERTIFICATE_RENEWAL_PERIOD: Long = getLong("renewalPeriod", Duration.ofDays(30).toMillis())

fun X500PrivateCredential.toCredential(): Credential {
    return Credential(certificate, privateKey)
}

fun Credential.toX500Credential(): X500PrivateCredential {
    return X500PrivateCredential(certificate, privateKey)
}
