package com.telteno.fspms.https

import java.time.Duration

/**
 * 3,600,000 ms is one hour.
 */
private const val CERT_CHECK_PERIOD: Long = 3600000
/**
 * Spring property placeholder: certCheckPeriod if set, otherwise the default above, in
 * milliseconds.
 */
internal const val CERT_CHECK_PERIOD_STRING = "\${certCheckPeriod:$CERT_CHECK_PERIOD}"
/**
 * Milliseconds, overridable by the raCertValidity system property; the default of 365 days is
 * 31,536,000,000 ms.
 */
internal val RA_CERT_VALIDITY: Long = java.lang.Long.getLong("raCertValidity", Duration.ofDays(365).toMillis())
