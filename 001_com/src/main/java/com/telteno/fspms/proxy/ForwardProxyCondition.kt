/*
 * Condition that matches exactly when ReverseProxyCondition does not.
 */
package com.telteno.fspms.proxy

import com.telteno.commons.java.spring.context.NegatingCondition

internal object ForwardProxyCondition : NegatingCondition(ReverseProxyCondition())
