/*
 * Condition that matches only when ProxyCondition does not, meaning non-proxy nodes.
 */
package com.telteno.fspms.proxy

import com.telteno.commons.java.spring.context.NegatingCondition

internal object MasterServerCondition : NegatingCondition(ProxyCondition)
