/*
 * Common base for the per-domain email and syslog forwarding settings, holding the enabled flag.
 */
package com.telteno.fspms.api.alerts

import java.io.Serializable

abstract class ForwardingPerDomainConfig(open val enabled: Boolean = false) : Serializable
