/*
 * Holds the byte length and the system-config setting used for the remote-domain signing key.
 */
@file:JvmName("AtlantRemoteDomainSigningKeyKt")

package com.telteno.fspms.service.cosmos.settings.linux.atlant

import com.telteno.common.sysconf.Setting

const val ATLANT_REMOTE_DOMAIN_SIGNING_KEY_BYTES_LONG = 64

val ATLANT_REMOTE_DOMAIN_SIGNING_KEY_SETTING = Setting { "fspms.atlant.remoteDomain.signingKey" }
