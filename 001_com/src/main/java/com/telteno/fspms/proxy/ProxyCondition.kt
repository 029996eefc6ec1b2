/*
 * Boolean condition that matches when ProxyInstanceChecker reports this process as a proxy node.
 */
package com.telteno.fspms.proxy

import com.telteno.commons.java.spring.context.BooleanCondition
import com.telteno.fspms.ProxyInstanceChecker

object ProxyCondition : BooleanCondition() {

    override fun matches(): Boolean = ProxyInstanceChecker.isProxyNode()
}
