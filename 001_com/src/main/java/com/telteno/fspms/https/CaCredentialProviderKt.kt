/*
 * Default CA certificate validity in milliseconds, overridable by system property.
 */
package com.telteno.fspms.https

import java.time.Duration

internal val CA_CERT_VALIDITY: Long = java.lang.Long.getLong("caCertValidity", Duration.ofDays(1825).toMillis())
