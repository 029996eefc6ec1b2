/*
 * Condition driven by the boolean JVM system property proxyTunneling.
 */
package com.telteno.fspms.proxy

import com.telteno.commons.java.spring.context.BooleanSystemPropertyCondition

object ProxyTunnelCondition : BooleanSystemPropertyCondition("proxyTunneling")
